/*
 * Drives the launcher intro screen under Robolectric. It checks how the skip control's visibility
 * changes as the stages advance and step back, and that finishing or skipping the stages starts
 * Settings. It also checks that a device that already has a profile goes straight to the launch
 * pad instead.
 */
package com.elteren.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.elteren.app.Host;
import com.elteren.app.R;
import com.elteren.app.activities.intro.Intro;
import com.elteren.app.activities.launchpad.LaunchPad;
import com.elteren.app.activities.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Test
    public void stagesStepForwardAndBackThenSkipOpensSettings() {
        // Launched with a MAIN/LAUNCHER intent, as from the home screen, so the first stage is
        // shown.
        Intro intro = Robolectric.buildActivity(Intro.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        View skip = intro.findViewById(R.id.intro_skip_instructions);
        View next = intro.findViewById(R.id.intro_next);
        // Skip is hidden but keeps its space on the first stage. It is shown on the second and
        // removed from layout on the third, and back returns to the second.
        assertEquals(View.INVISIBLE, skip.getVisibility());
        next.performClick();
        assertEquals(View.VISIBLE, skip.getVisibility());
        next.performClick();
        assertEquals(View.GONE, skip.getVisibility());
        intro.onBackPressed();
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertEquals(Settings.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nextOnTheLastStageOpensSettings() {
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        // Two clicks reach the third stage, and the third click goes past it, which starts
        // Settings just as skip does.
        for (int i = 0; i < 3; i++) {
            intro.findViewById(R.id.intro_next).performClick();
        }
        assertEquals(Settings.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void activatedDeviceGoesToTheLaunchPad() {
        // A stored profile counts as an activated device, so the intro hands over to the launch
        // pad during setup and finishes itself.
        Host.createProfile("work");
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        assertEquals(LaunchPad.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }
}
