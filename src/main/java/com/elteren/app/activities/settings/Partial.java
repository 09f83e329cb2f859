/*
 * Shows registration data that was scanned or linked but is not yet activated: the save button is
 * visible, the spinner is hidden, the username is shown and the profile name field is hidden.
 */
package com.elteren.app.activities.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elteren.app.R;

import java.util.HashMap;

public class Partial implements SettingsState {

    @Override
    public int updToState(ViewGroup contentView, Context context, HashMap<String, String> settings) {
        StateActions.toolbar(contentView, true, context.getString(R.string.product));

        StateActions.save(contentView, View.VISIBLE);
        StateActions.spinner(contentView, View.GONE);

        StateActions.setInstructions(contentView, context.getString(R.string.settings_registration_in_progress));
        // Settings also returns here after a failed request, so the user can retry with the same
        // data.
        StateActions.updUsername(contentView, View.VISIBLE, settings.get("pref_username"));
        StateActions.profileName(contentView, View.GONE, "");
        return StateActions.PARTIAL;
    }
}
