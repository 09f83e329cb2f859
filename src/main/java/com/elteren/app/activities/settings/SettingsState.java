package com.elteren.app.activities.settings;

import android.content.Context;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * To share the state changing functions
 */
public interface SettingsState {


    /**
     * Update UI with the given state
     *
     * @param contentView The base view to access the other views
     * @param context     From settings, and to access string resources
     * @param settings    The current settings, to read username, or store gcm value
     * @return An integer associated with the state in StateAction
     */
    int updToState(ViewGroup contentView, Context context, HashMap<String, String> settings);
}
