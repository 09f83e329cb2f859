/*
 * Shows the busy look while the activation request runs: the spinner is on, the save button is
 * gone, and the username and chosen profile name are shown.
 */
package com.elteren.app.activities.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

public class Process implements SettingsState {

    @Override
    public int updToState(ViewGroup contentView, Context context, HashMap<String, String> settings) {
        // The toolbar and instruction text are not touched, so they keep whatever the previous
        // state set.
        StateActions.spinner(contentView, View.VISIBLE);
        StateActions.save(contentView, View.GONE);

        StateActions.updUsername(contentView, View.VISIBLE, settings.get("pref_username"));
        StateActions.profileName(contentView, View.VISIBLE, settings.get("pref_profile_name"));
        return StateActions.PROCESS;
    }
}
