/*
 * Exercises the launch pad activity with two stored profiles. It covers the buttons that start
 * sign-in, the portal and Settings, and the profile list that marks and switches the current
 * profile. It also covers edit mode, which removes profiles until none is left, and the help
 * circle shown when the pad is opened with a hint extra. Each test begins from the same setup,
 * which creates both profiles before building the activity so the pad reads them during its setup.
 */
package com.elteren.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elteren.app.Host;
import com.elteren.app.R;
import com.elteren.app.activities.auth.Auth;
import com.elteren.app.activities.idm.IDM;
import com.elteren.app.activities.launchpad.LaunchPad;
import com.elteren.app.activities.settings.Settings;
import com.elteren.app.util.settings.InstanceSettings;
import com.elteren.app.util.ui.DrawCircle;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launch pad with two profiles. */
@RunWith(RobolectricTestRunner.class)
public class LaunchPadTest {
    private LaunchPad pad;

    /**
     * "home" is created last and the tests expect it to be the current profile, so the order of
     * these two calls matters.
     */
    @Before
    public void twoProfiles() {
        Host.createProfile("work");
        Host.createProfile("home");
        pad = Robolectric.buildActivity(LaunchPad.class).setup().get();
    }

    private String title() {
        return ((TextView) pad.findViewById(R.id.launchpad_title)).getText().toString();
    }

    /**
     * Finds a profile's row by matching its label text against the name. If no row matches, it
     * throws AssertionError so the test fails with the profile name in the message.
     */
    private ViewGroup cell(String profile) {
        ViewGroup list = pad.findViewById(R.id.profile_list_container);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup cell = (ViewGroup) list.getChildAt(i);
            if (((TextView) cell.findViewById(R.id.launch_pad_list_label)).getText().equals(profile)) {
                return cell;
            }
        }
        throw new AssertionError("no cell for " + profile);
    }

    /**
     * Takes the most recently queued started activity off the shadow's queue; if nothing was
     * started the result is null and this throws a NullPointerException.
     */
    private String next() {
        return shadowOf(pad).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void opensSignInAndPortal() {
        // The profile created last is the current one and titles the pad.
        assertEquals("home", title());
        pad.findViewById(R.id.launchpad_to_auth).performClick();
        assertEquals(Auth.class.getName(), next());
        pad.findViewById(R.id.launchpad_to_idm).performClick();
        assertEquals(IDM.class.getName(), next());
        pad.findViewById(R.id.launchpad_add_server).performClick();
        assertEquals(Settings.class.getName(), next());
    }

    @Test
    public void listShowsTheCurrentProfileAndSwitches() {
        pad.findViewById(R.id.profile_list_toggle).performClick();
        assertEquals(View.VISIBLE, pad.findViewById(R.id.profile_list_layout).getVisibility());
        // There is one row per profile, and only the current profile's row shows the check mark;
        // the other row's mark is removed from layout.
        assertEquals(2, ((ViewGroup) pad.findViewById(R.id.profile_list_container)).getChildCount());
        assertEquals(View.VISIBLE, cell("home").findViewById(R.id.launch_pad_list_check_mark).getVisibility());
        assertEquals(View.GONE, cell("work").findViewById(R.id.launch_pad_list_check_mark).getVisibility());

        // Clicking a row's label switches the current profile, retitles the pad and collapses the
        // list. The next portal launch then carries the reload extra set to true.
        cell("work").findViewById(R.id.launch_pad_list_label).performClick();
        assertEquals("work", InstanceSettings.getCurrentProfile(pad));
        assertEquals("work", title());
        assertEquals(View.GONE, pad.findViewById(R.id.profile_list_layout).getVisibility());
        pad.findViewById(R.id.launchpad_to_idm).performClick();
        assertTrue(shadowOf(pad).getNextStartedActivity().getBooleanExtra("reload", false));
    }

    @Test
    public void editRemovesProfilesAndTheLastLeadsToSettings() {
        pad.findViewById(R.id.profile_list_toggle).performClick();
        // Edit mode is entered from the open list so that the remove buttons show.
        pad.findViewById(R.id.edit_profile_list).performClick();
        View remove = cell("home").findViewById(R.id.launch_pad_list_remove_button);
        assertEquals(View.VISIBLE, remove.getVisibility());
        // Removing the current profile "home" leaves one profile and makes "work" current.
        remove.performClick();
        assertEquals(1, InstanceSettings.getProfileCount(pad));
        assertEquals("work", InstanceSettings.getCurrentProfile(pad));

        pad.findViewById(R.id.profile_list_toggle).performClick();
        pad.findViewById(R.id.edit_profile_list).performClick();
        // Removing the last profile leaves none, so the pad starts Settings and finishes itself.
        cell("work").findViewById(R.id.launch_pad_list_remove_button).performClick();
        assertEquals(0, InstanceSettings.getProfileCount(pad));
        assertEquals(Settings.class.getName(), next());
        assertTrue(pad.isFinishing());
    }

    @Test
    public void multipleProfileHintShowsTheHelpCircle() {
        pad = Robolectric.buildActivity(LaunchPad.class,
                new Intent().putExtra(LaunchPad.SHOW_HINT, Settings.SETTINGS_HINT)).setup().get();
        // Drains the main looper so any posted work that shows the hint has run before visibility
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        View help = pad.findViewById(R.id.server_select_help);
        assertEquals(View.VISIBLE, help.getVisibility());
        ViewGroup layout = pad.findViewById(R.id.launchpad_layout);
        // The circle is expected as the last child added to the pad's root layout.
        View circle = layout.getChildAt(layout.getChildCount() - 1);
        assertTrue(circle instanceof DrawCircle);

        // Tapping the circle dismisses both the circle and the help text.
        circle.performClick();
        assertEquals(View.GONE, help.getVisibility());
        assertEquals(View.GONE, circle.getVisibility());
    }
}
