/*
 * Puts the settings screen into the look used when no profile is activated: every profile field,
 * the spinner and the save button are hidden, the toolbar drops its delete action, and the scan
 * instruction is shown.
 */
package com.elteren.app.activities.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elteren.app.R;

import java.util.HashMap;

/**
 * Caveat: Always a change of state, never a reset
 */
public class Clean implements  SettingsState {

    @Override
    public int updToState(ViewGroup contentView, Context context, HashMap<String, String> settings) {
        StateActions.profileName(contentView, View.GONE, "");
        StateActions.spinner(contentView, View.GONE);
        StateActions.updUsername(contentView, View.GONE, "");
        StateActions.save(contentView, View.GONE);
        StateActions.setInstructions(contentView, context.getString(R.string.settings_instruction));
        StateActions.toolbar(contentView, false, context.getString(R.string.product));
        // Settings stores this code as its state and saves it when the screen is recreated.
        return StateActions.CLEAN;
    }
}
