/*
 * Shows an already activated profile: its username and stored profile name, a toolbar with a
 * delete action, and a note about adding another profile.
 */
package com.elteren.app.activities.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elteren.app.R;
import com.elteren.app.util.settings.InstanceSettings;

import java.util.HashMap;

public class ExistingProfile implements SettingsState {
    /**
     * Caveat: Always a change of state, never a reset
     */
    @Override
    public int updToState(ViewGroup contentView, Context context, HashMap<String, String> settings) {
        // A null or empty map falls back to the settings stored through InstanceSettings, so the
        // username can still be shown.
        if (settings == null || settings.isEmpty()){
            settings = InstanceSettings.getInstanceSettings(context);
        }
        StateActions.setInstructions(contentView, context.getString(R.string.settings_second_profile));
        StateActions.updUsername(contentView, View.VISIBLE, settings.get("pref_username"));
        StateActions.profileName(contentView, View.VISIBLE, InstanceSettings.getProfileName(context));
        StateActions.toolbar(contentView, true, context.getString(R.string.product));
        // INVISIBLE, unlike GONE, keeps the space of the save button and spinner in the layout.
        StateActions.save(contentView, View.INVISIBLE);
        StateActions.spinner(contentView, View.INVISIBLE);
        return StateActions.EXISTING;
    }
}
