/*
 * Runs the launch screen: two buttons start the IDM and Auth activities, and a toolbar toggle
 * opens a profile list built from InstanceSettings. Every click is routed through onClick, which
 * dispatches on view id and on the State field. State moves DEFAULT to SHOW_PROFILES via
 * expandProfileList, between SHOW_PROFILES and EDIT_PROFILES via toggleEdit, and back to DEFAULT
 * via collapseProfileList. SHOW_HELP is entered when the launching intent carries the
 * "multipleProfile" hint, and the next click of any kind leaves it first. Choosing another
 * profile, or arriving with any extras, makes the next IDM launch ask for a reload.
 */
package com.elteren.app.activities.launchpad;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elteren.app.R;
import com.elteren.app.activities.auth.Auth;
import com.elteren.app.activities.idm.IDM;
import com.elteren.app.activities.settings.Settings;
import com.elteren.app.util.settings.InstanceSettings;
import com.elteren.app.util.ui.DrawCircle;

public class LaunchPad extends AppCompatActivity implements View.OnClickListener{

    /**
     * Decides what a click on a profile cell does: in EDIT_PROFILES it removes the profile, in
     * SHOW_PROFILES it selects it, and in the other states it is ignored.
     */
    enum State {
        DEFAULT,
        SHOW_PROFILES,
        EDIT_PROFILES,
        SHOW_HELP
    }

    public static final String LAUNCH_PAD_TRANSITION = "fromLaunchPad";

    /**
     * Intent extra key; its string value picks which hint overlay onCreate shows.
     */
    public static final String SHOW_HINT = "Hint";

    /**
     * Id of the highlight circle, set when createProfileSelectHelp builds it, so toggleHelp can
     * find the same view again.
     */
    private int helpLayerId = 0;

    /**
     * Stays true once set, so every later IDM launch from this activity carries the "reload"
     * extra.
     */
    private boolean requestIDMCredReload = false;

    State state = State.DEFAULT;

    static final String TAG = "LaunchPad";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_pad);
        setListeners();
        ((TextView)findViewById(R.id.launchpad_title)).setText(InstanceSettings.getProfileName(this));
        // Any extras at all reach showHints, which also sets the reload flag before it looks at
        // the hint.
        if (getIntent().getExtras() != null) {
            showHints(getIntent().getExtras());
        }
    }

    private void setListeners () {
        findViewById(R.id.launchpad_to_auth).setOnClickListener(this);
        findViewById(R.id.launchpad_to_idm).setOnClickListener(this);
        findViewById(R.id.profile_list_toggle).setOnClickListener(this);
        findViewById(R.id.launchpad_add_server_plus).setOnClickListener(this);
        findViewById(R.id.launchpad_add_server).setOnClickListener(this);
        findViewById(R.id.edit_profile_list).setOnClickListener(this);
    }

    private void showHints (Bundle extras) {
        requestIDMCredReload = true;
        final String hint = extras.getString(SHOW_HINT);
        switch (hint) {
            case "multipleProfile" :
            state = State.SHOW_HELP;
            // Deferred through the view's message queue so it runs after onCreate, once the toggle
            // has a laid-out position and size for createProfileSelectHelp to read.
            findViewById(R.id.profile_list_toggle).post(new Runnable() {
                public void run() {
                    toggleHelp(View.VISIBLE);
                }
            });
        }
    }

    private void launchIDM () {
        Intent idm = new Intent();
        if (requestIDMCredReload) {
            idm.putExtra("reload", true);
        }
        idm.setClass(this, IDM.class);
        startActivity(idm);
    }

    private void launchAuth () {
        Intent auth = new Intent();
        auth.setClass(this, Auth.class);
        startActivity(auth);
    }

    /**
     * Each child of the container is taken to be an inflated profile cell holding a remove button;
     * visible is a View visibility constant.
     */
    private void toggleRemoveButtons (int visible) {
        LinearLayout profileList = findViewById(R.id.profile_list_container);

        for (int i = 0; i < profileList.getChildCount(); i++) {
            ViewGroup profile = (ViewGroup) profileList.getChildAt(i);
            profile.findViewById(R.id.launch_pad_list_remove_button).setVisibility(visible);
        }
    }

    /**
     * The cell, its label and its remove button all send clicks to onClick, where profileCellClick
     * works out which cell was hit.
     */
    private void insertProfile(LinearLayout profileList, String profile, boolean checkmark) {
        ViewGroup profileCell = (ViewGroup) getLayoutInflater().inflate(R.layout.launch_pad_profile_cell, null);
        TextView label = profileCell.findViewById(R.id.launch_pad_list_label);
        label.setText(profile);
        profileCell.setOnClickListener(this);
        label.setOnClickListener(this);
        profileCell.findViewById(R.id.launch_pad_list_remove_button).setOnClickListener(this);
        if (checkmark) {
            profileCell.findViewById(R.id.launch_pad_list_check_mark).setVisibility(View.VISIBLE);
        }
        profileList.addView(profileCell);
    }

    private void updCheckMark(ViewGroup profileList, String keyword) {
        for (int i = 0; i < profileList.getChildCount(); i++) {
            TextView label = profileList.getChildAt(i).findViewById(R.id.launch_pad_list_label);
            if (label.getText().equals(keyword)) {
                profileList.getChildAt(i).findViewById(R.id.launch_pad_list_check_mark).setVisibility(View.VISIBLE);
            } else {
                profileList.getChildAt(i).findViewById(R.id.launch_pad_list_check_mark).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Check marks are refreshed on every open, but cells are inflated only on the first open;
     * later opens reuse them, so profiles added elsewhere do not appear until the activity is
     * recreated.
     */
    private void buildProfileList () {
        LinearLayout profileList = findViewById(R.id.profile_list_container);
        String activeProfile = InstanceSettings.getCurrentProfile(this);
        updCheckMark(profileList, activeProfile);
        if (profileList.getChildCount() > 0) {
            return;
        }

        for (String profile : InstanceSettings.getProfiles(this, true)) {
            insertProfile(profileList, profile, profile.equals(activeProfile));
        }
    }

    private void runExpandAnimation() {
        ConstraintLayout profileList = findViewById(R.id.profile_list_layout);
        Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        profileList.setAnimation(a);
        findViewById(R.id.profile_list_layout).startAnimation(a);
    }

    /**
     * Order matters: the list is built before it becomes visible, and state changes last so
     * onClick sees SHOW_PROFILES only once the list is shown.
     */
    private void expandProfileList () {
        buildProfileList();
        runExpandAnimation();
        findViewById(R.id.profile_list_layout).setVisibility(View.VISIBLE);
        ((ImageButton)findViewById(R.id.profile_list_toggle)).setImageResource(R.drawable.expand_less_24dp);
        findViewById(R.id.profile_list_active_layer).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.launchpad_title)).setText(R.string.launchpad_default_title);
        findViewById(R.id.launchpad_toolbar).setBackgroundColor(getResources().getColor(R.color.gray_7));
        findViewById(R.id.edit_profile_list).setVisibility(View.VISIBLE);
        state = State.SHOW_PROFILES;
    }

    private void runCollapseAnimation() {
        ConstraintLayout profileList = findViewById(R.id.profile_list_layout);
        Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        profileList.setAnimation(a);
        findViewById(R.id.profile_list_layout).startAnimation(a);
    }

    /**
     * Also hides any remove buttons, so reopening the list always starts outside edit mode even
     * though the cells are kept.
     */
    private void collapseProfileList () {
        runCollapseAnimation();
        findViewById(R.id.profile_list_layout).setVisibility(View.GONE);
        ((ImageButton)findViewById(R.id.profile_list_toggle)).setImageResource(R.drawable.expand_more_24dp);
        findViewById(R.id.profile_list_active_layer).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.launchpad_title)).setText(InstanceSettings.getProfileName(this));
        findViewById(R.id.launchpad_toolbar).setBackgroundColor(getResources().getColor(R.color.primary_500));
        findViewById(R.id.edit_profile_list).setVisibility(View.GONE);
        toggleRemoveButtons(View.GONE);
        state = State.DEFAULT;
    }

    private void toggleEdit () {
        if (state != State.EDIT_PROFILES) {
            toggleRemoveButtons(View.VISIBLE);
            state = State.EDIT_PROFILES;
        } else {
            toggleRemoveButtons(View.GONE);
            state = State.SHOW_PROFILES;
        }
    }

    /**
     * From SHOW_HELP this does nothing, but onClick has already reset the state to DEFAULT by
     * then, so a click on the toggle while the hint shows opens the list.
     */
    public void toggleProfileSelector () {
        if (state == State.SHOW_PROFILES || state == State.EDIT_PROFILES) {
            collapseProfileList();
        } else if (state == State.DEFAULT) {
            expandProfileList();
        }
    }

    private void launchSettings() {
        Intent settings = new Intent();
        settings.setClass(this, Settings.class);
        startActivity(settings);
    }

    /**
     * The circle is centred on the toggle with 1.25 times half its height as radius; a 48 by 48
     * toggle at x 100, y 20 gives origin (124, 44) and radius 30.
     */
    private View createProfileSelectHelp () {
        DrawCircle circle = new DrawCircle(this);
        View profileListToggle = findViewById(R.id.profile_list_toggle);
        float origin_x = profileListToggle.getX() + profileListToggle.getWidth()/2;
        float radius = profileListToggle.getHeight()/2;
        float origin_y = profileListToggle.getY() + radius;
        circle.setId(View.generateViewId());
        helpLayerId = circle.getId();
        circle.setOrigin(origin_x, origin_y);
        circle.setRadius(radius * 1.25f);
        // Raised elevation draws the circle above the other children of the layout.
        circle.setElevation(16f);

        ConstraintLayout parentLayout = findViewById(R.id.launchpad_layout);

        parentLayout.addView(circle);

        circle.setOnClickListener(this);

        return circle;
    }

    /**
     * The circle is created the first time it is shown; later calls only change its visibility.
     * Hiding returns the state to DEFAULT, not to a list state.
     */
    private void toggleHelp (int visibility) {
        View circle = findViewById(helpLayerId);
        if (visibility == View.VISIBLE && circle == null) {
            circle = createProfileSelectHelp();
        }

        circle.setVisibility(visibility);
        findViewById(R.id.server_select_help).setVisibility(visibility);
        findViewById(R.id.server_select_help).setOnClickListener(this);
        circle.setOnClickListener(this);

        if (visibility == View.VISIBLE) {
            state = State.SHOW_HELP;
        } else {
            state = State.DEFAULT;
        }
    }

    /**
     * The reload flag is set so the next IDM launch picks up the new profile's credentials.
     */
    private void changeProfile(View profileCell) {

        requestIDMCredReload = true;
        TextView profile = profileCell.findViewById(R.id.launch_pad_list_label);
        InstanceSettings.setCurrentProfile(this, ((String)profile.getText()));
        ((TextView)findViewById(R.id.launchpad_title)).setText(profile.getText());
        collapseProfileList();
    }

    /**
     * The profile is deleted from settings before its cell goes. If that was the last cell,
     * Settings is opened and this screen closes, since no profile is left to show.
     */
    private void removeProfile(View profileCell) {
        TextView profile = profileCell.findViewById(R.id.launch_pad_list_label);
        InstanceSettings.deleteProfile(this, (String) profile.getText());
        ViewGroup container = (ViewGroup) profileCell.getParent();
        container.removeView(profileCell);
        if (container.getChildCount() == 0) {
            launchSettings();
            finish();
        } else {
            ((TextView) findViewById(R.id.launchpad_title)).setText(InstanceSettings.getCurrentProfile(this));
            collapseProfileList();
        }
    }

    /**
     * A click on the label or the remove button arrives with that child as v, so it is lifted one
     * level to the cell, assuming both sit directly inside it.
     */
    private void profileCellClick (View v) {
        if (v.getId() != R.id.launch_pad_profile_list_layout) {
            v = (View)v.getParent();
        }
        if (state == State.EDIT_PROFILES) {
            removeProfile(v);
        } else if (state == State.SHOW_PROFILES) {
            changeProfile(v);
        }
    }

    @Override
    public void onClick(View v) {
        // Any click while the hint is up hides it first and resets the state, then is handled like
        // a normal click.
        if (state == State.SHOW_HELP) {
            toggleHelp(View.GONE);
        }
        switch (v.getId()) {
            case R.id.launchpad_to_idm:
                launchIDM();
                break;
            case R.id.launchpad_to_auth:
                launchAuth();
                break;
            case R.id.profile_list_toggle:
                toggleProfileSelector();
                break;
            // The empty statement lets this case fall through, so both add-server views open
            // Settings.
            case R.id.launchpad_add_server:;
            case R.id.launchpad_add_server_plus:
                launchSettings();
                break;
            case R.id.edit_profile_list:
                toggleEdit();
                break;
            // The three profile-cell ids share one handler, which resolves the cell and acts
            // according to the current state.
            case R.id.launch_pad_list_remove_button:;
            case R.id.launch_pad_list_label:;
            case R.id.launch_pad_profile_list_layout:
                profileCellClick(v);
                break;
        }
    }

}
