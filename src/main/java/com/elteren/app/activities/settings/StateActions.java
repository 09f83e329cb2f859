package com.elteren.app.activities.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.elteren.app.R;

/**
 * Static methods to share change view behaviors
 */
class StateActions {
    /**
     * State codes returned by updToState and saved in the instance bundle. They must stay distinct
     * and must match the cases in Settings.changeToState.
     */
    static final int PROCESS    = 4;
    static final int PARTIAL     = 3;
    static final int EXISTING   = 2;
    static final int CLEAN      = 1;

    /**
     * Configure toolbar, based on if profile is set or not
     * @param contentView The base view to access delete action from
     * @param delete If set to true, the view will display a delete option
     */
    static void toolbar(ViewGroup contentView, boolean delete, String title){
        // A layout without this toolbar is skipped. When the toolbar exists it must contain
        // settings_delete.
        Toolbar toolbar = contentView.findViewById(R.id.settings_toolbar);
        if(toolbar == null){
            return;
        }

        View view = toolbar.findViewById(R.id.settings_delete);
        if(delete){
            view.setVisibility(View.VISIBLE);
        }
        else{
            view.setVisibility(View.GONE);
        }
        toolbar.setTitle(title);
    }

    /**
     * Set profile and title visibilities
     * @param profile Profile value
     */
    static void profileName(ViewGroup contentView, int visibility, String profile){
        TextView profileView = contentView.findViewById(R.id.settings_profile_name_value);
        TextView titleView = contentView.findViewById(R.id.settings_profile_name_title);
        // Only the value view is checked. When it exists, the title view must exist too.
        if(profileView == null){
            return;
        }
        profileView.setText(profile);
        profileView.setVisibility(visibility);
        titleView.setVisibility(visibility);
    }

    /**
     * Set username and title visibilities
     * @param username Username value
     */
    static void updUsername(ViewGroup contentView, int visibility, String username){
        TextView profileView = contentView.findViewById(R.id.settings_username_value);
        TextView titleView = contentView.findViewById(R.id.settings_username_title);
        // Both views are checked, so a layout lacking either skips the update entirely.
        if(profileView == null || titleView == null){
            return;
        }
        profileView.setText(username);
        profileView.setVisibility(visibility);
        titleView.setVisibility(visibility);
    }

    /**
     * Set spinner visibility
     */
    static void spinner(ViewGroup contentView, int visibility){
        View spinner = contentView.findViewById(R.id.settings_spinner);
        // A missing spinner is ignored, and so is a visibility that already matches.
        if(spinner == null || spinner.getVisibility() == visibility){
            return;
        }
        spinner.setVisibility(visibility);
    }

    /**
     * Set save button visibilities
     */
    static void save(ViewGroup contentView, int visibility){
        View fab = contentView.findViewById(R.id.settings_save);
        if(fab == null || fab.getVisibility() == visibility){
            return;
        }
        fab.setVisibility(visibility);
    }

    /**
     * Change prompt's text
     * @param text Prompt's new text
     */
    static void setInstructions(ViewGroup contentView, String text){
        TextView view = contentView.findViewById(R.id.settings_instructions);
        if(view == null){
            return;
        }
        view.setText(text);
    }
}
