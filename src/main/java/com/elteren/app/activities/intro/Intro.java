package com.elteren.app.activities.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageSwitcher;
import android.widget.TextSwitcher;

import androidx.appcompat.app.AppCompatActivity;

import com.elteren.app.R;
import com.elteren.app.activities.launchpad.LaunchPad;
import com.elteren.app.activities.settings.Settings;
import com.elteren.app.util.settings.InstanceSettings;

public class Intro extends AppCompatActivity implements OnClickListener {

    public static final String INTRO_TRANSITION = "fromIntro";

    private static final String TAG = "INTRO";

    TextSwitcher title;
    TextSwitcher instructions;
    ImageSwitcher image;
    STAGE stage = STAGE.first;

    /**
     * An enum that represents the state of the intro page
     */
    enum STAGE {
        /**
         * Order matters: nextStage and onBackPressed step by ordinal, and the saved state stores
         * the ordinal.
         */
        first,
        second,
        third
    }

    /**
     * Simple on create, just sets the views, and savedInstance.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        // finish() does not stop this method, so super.onCreate and the layout setup still run.
        if (InstanceSettings.isActivated(this)) {
            runLaunchPad();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        if (savedInstanceState != null) {
            // Restores the ordinal written in onSaveInstanceState; reordering STAGE would change
            // which stage is restored.
            stage = STAGE.values()[savedInstanceState.getInt(TAG)];
        }
        getViews();
    }

    /**
     * Save current intro state to survive rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TAG, stage.ordinal());
    }

    /**
     * Get views, and populates listens etc.
     *
     * see updViews for the updated text fields
     */
    private void getViews () {
        findViewById(R.id.intro_skip_instructions).setOnClickListener(this);
        findViewById(R.id.intro_next).setOnClickListener(this);
        title = findViewById(R.id.intro_title);
        instructions = findViewById(R.id.intro_instructions);
        image = findViewById(R.id.intro_image);
        updViews();
    }

    /**
     * Update the text fields and image for the current stage.
     */
    private void updViews () {

        switch (stage) {
            case first :
            title.setText(getText(R.string.intro_title_base));
            instructions.setText(getText(R.string.intro_base));
            image.setImageResource(R.drawable.computer_to_phone);
            break;

            case second :
            title.setText(getText(R.string.intro_title_desktop));
            instructions.setText(getText(R.string.intro_desktop));
            image.setImageResource(R.drawable.desktopcomputer_qrcode);
            // The skip button is shown from the second stage and hidden on the third. On the first
            // stage it keeps its layout visibility.
            findViewById(R.id.intro_skip_instructions).setVisibility(View.VISIBLE);
            break;

            case third :
            title.setText(getText(R.string.intro_title_mobile));
            instructions.setText(getText(R.string.intro_mobile));
            image.setImageResource(R.drawable.hand_scanning_qrcode);
            findViewById(R.id.intro_skip_instructions).setVisibility(View.GONE);
            break;
            default:
        }

    }

    /**
     * Jump to the settings activity, where the user will configure her new instance.
     */
    private void toSettings () {
        Intent settings = new Intent();
        settings.setClass(this, Settings.class);
        startActivity(settings);
    }

    /**
     * Run the launchpad activity and close the intro.
     */
    private void runLaunchPad () {
        Intent intent = new Intent();
        intent.setClass(this, LaunchPad.class);
        startActivity(intent);
        finish();
    }

    /**
     * Transition to the next screen of intro instructions,
     * or launch the settings activity.
     */
    private void nextStage () {
        // The third stage is last, so advancing goes to Settings instead of indexing past the
        // enum.
        if (stage == STAGE.third) {
            toSettings();
            return;
        } else {
            stage = STAGE.values()[stage.ordinal() + 1];
            updViews();
        }
    }

    /**
     * Handle Click to #intro_skip_instructions and #intro_next
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.intro_skip_instructions:
            toSettings();
            break;
            case R.id.intro_next:
            nextStage();
        }
    }

    /**
     * On back, either close the intro, or move to the previous screen in instructions.
     */
    @Override
    public void onBackPressed () {
        if (stage == STAGE.first) {
            finish();
        } else {
            // The first stage is handled above, so the ordinal never drops below 0.
            stage = STAGE.values()[stage.ordinal() - 1];
            updViews();
        }
    }
}
