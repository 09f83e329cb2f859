package com.elteren.app.activities.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elteren.app.R;
import com.elteren.app.activities.idm.IDM;
import com.elteren.app.activities.intro.Intro;
import com.elteren.app.activities.launchpad.LaunchPad;
import com.elteren.app.util.network.Request;
import com.elteren.app.util.network.RequestResult;
import com.elteren.app.util.network.RequestTool;
import com.elteren.app.util.network.SendRequest;
import com.elteren.app.util.qrreader.QRReaderActivity;
import com.elteren.app.util.settings.InstanceSettings;
import com.elteren.app.util.settings.SettingsTag;

import java.util.HashMap;
import java.util.Map;

/**
 * Registration screen. It moves between the CLEAN, EXISTING, PARTIAL and PROCESS states. The
 * current code is kept in state and saved across recreation.
 */
public class Settings extends AppCompatActivity implements View.OnClickListener,
        RequestResult {
    public static final String SETTINGS_TRANSITION = "fromSettings";
    public static final String SETTINGS_HINT = "multipleProfile";
    private static final String TAG = "SETTINGS";
    FloatingActionButton qrButton;
    HashMap<String,String> settings;

    int state;
    // The registration request in progress, cancelled by delete.
    private AsyncTask<Request, Integer, Boolean> activation;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any profile can be created, because createProfile reads the token back.
        InstanceSettings.setGCMToken(this.getBaseContext());
        setContentView(R.layout.activity_settings);
        setSupportActionBar(findViewById(R.id.auth_toolbar));
        setViews();
        // A registration link in the intent takes priority over saved state. A rejected link
        // clears settings, falls back to the initial state and shows the error dialog.
        if(getIntent() != null && getIntent().getData() != null){
            readRegistration(getIntent().getData());
            if(settings.isEmpty() || !InstanceSettings.validateQR(settings)){
                settings = new HashMap<>();
                initialState();
                invalidQRCode();
            }
        }
        else if(savedInstanceState != null) {
            restoreToState(savedInstanceState);
        }
        else{
            initialState();
        }
        // state was set by one of the branches above; this applies it to the views.
        changeToState();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        bundle.putInt(TAG, state);
        // Only PARTIAL stores its settings in the bundle. The other states reload from storage or
        // start empty.
        if(state == StateActions.PARTIAL){
            for(Map.Entry<String, String> s : settings.entrySet()){
                bundle.putString(s.getKey(), s.getValue());
            }
        }
        super.onSaveInstanceState(bundle);
    }

    /**
     * Read registration data supplied via URL
     * @param data URL
     */
    void readRegistration(Uri data){
        if(settings == null){
            settings = new HashMap<>();
        }
        for(String s : data.getQueryParameterNames()){
            switch (s){
                case "profile":
                    settings.put("pref_username", data.getQueryParameter(s));
                    break;
                case "appurl":
                    settings.put("pref_app_url", data.getQueryParameter(s));
                    break;
                case "regid":
                    settings.put("pref_regid", data.getQueryParameter(s));
                    break;
                case "sig":
                    settings.put("pref_sig", data.getQueryParameter(s));
                    break;
                case "version":
                    settings.put("pref_product_version", data.getQueryParameter(s));
                    break;
                default:
                    // Any other query parameter name rejects the link, so a link may carry only
                    // these five names. The empty settings lead onCreate to the error dialog.
                    settings.clear();
                    return;
            }
        }
        // PARTIAL is set before validation. onCreate replaces it if the data is rejected.
        state = StateActions.PARTIAL;
    }

    private void restoreToState(Bundle savedBundle){
        if(settings == null){
            settings = new HashMap<>();
        }

        state = savedBundle.getInt(TAG);
        if(state == StateActions.PARTIAL){
            // Every PREF_LIST key is written. A key absent from the bundle becomes a null value.
            for(String s: SettingsTag.PREF_LIST){
                settings.put(s, savedBundle.getString(s));
            }
        }else if(state == StateActions.EXISTING){
            // EXISTING reloads from storage. CLEAN and PROCESS restore with an empty map.
            settings = InstanceSettings.getInstanceSettings(getApplicationContext());
        }
    }

    void initialState(){
        if(InstanceSettings.isActivated(getApplicationContext())){
            state = StateActions.EXISTING;
        }
        else{
            state= StateActions.CLEAN;
        }
    }

    private void changeToState(){
        switch(state){
            case StateActions.CLEAN:
                updState(new Clean());
                break;
            case StateActions.EXISTING:
                updState(new ExistingProfile());
                break;
            case StateActions.PARTIAL:
                updState(new Partial());
                break;
            case StateActions.PROCESS:
                updState(new Process());
                break;
            default:
                break;
        }
    }

    /**
     * Update the UI with the current state
     * @param s state to change to
     */
    private void updState(final SettingsState s){
        // Views may only be changed on the main thread, so calls from other threads are posted to
        // it. In that case state is assigned only when the runnable runs.
        if(Looper.myLooper() != Looper.getMainLooper()){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    state = s.updToState(findViewById(android.R.id.content), getApplicationContext(), settings);
                }
            });
        }
        else{
            state = s.updToState(findViewById(android.R.id.content), getApplicationContext(), settings);
        }
    }

    /**
     * After scanning the QR code, transition to the partial state
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == QRReaderActivity.QR_REQUEST_CODE && resultCode == RESULT_OK){
            String output = data.getStringExtra("qrData");
            // Unparseable QR text gives a null JSON and so an empty map, which fails the check
            // below.
            final RegistrationJSON regData = new RegistrationJSON(RegistrationJSON.getJson(output));
            settings = regData.getRegistrationData();

            // A rejected code only shows the dialog; the views keep their previous state.
            if(settings.isEmpty() || !InstanceSettings.validateQR(settings)){
                invalidQRCode();
            }
            else {
                updState(new Partial());
            }
        }
        else{
            Log.d(TAG, "Unexpected result for QR Reader");
        }
    }

    /**
     * Get profile value from text field
     * @return String, profile name
     */
    private String getProfile(){
        TextView view = findViewById(R.id.settings_profile_name_value);
        // A missing view and empty text both give "", which createProfile refuses.
        if(view == null || view.getText().length() == 0){
            return "";
        }
        return (String) view.getText();
    }

    /**
     * Launch QR reader activity
     */
    private void startQR(){
        Intent intent = new Intent(this, QRReaderActivity.class);
        startActivityForResult(intent, QRReaderActivity.QR_REQUEST_CODE);
    }

    /**
     * Handle button clicks on the activity
     * @param v button that was clicked
     */
    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.settings_save:
                 createProfile(getProfile());
                break;
            case R.id.settings_qr:
                startQR();
                break;
            case R.id.settings_delete:
                removeProfile();
                break;
        }
    }

    /**
     * Profile name refused create profile request, prompt user
     * Until non-empty, unique name is added
     */
    private void requestProfileName(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_profile_name, null);
        builder.setView(view);
        final EditText name = view.findViewById(R.id.dialog_profile_name);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Goes back into createProfile, so an empty or duplicate name opens this dialog
                // again.
                createProfile(name.getText().toString());
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * If the given profile name is valid, create it
     * Else, prompt user
     * @param profileName Likely user generated input
     */
    void createProfile(String profileName){
        if (profileName.isEmpty() || InstanceSettings.checkDuplicate(this.getBaseContext(), profileName)){
            requestProfileName();
        }
        else {
            // ActivationRequest keeps a reference to this same map, so the name and token must be
            // added before it is built.
            settings.put("pref_profile_name", profileName);
            settings.put("pref_gcm_token", InstanceSettings.getGCMToken(this.getBaseContext()));
            // Entering PROCESS lets the delete action return to the initial state (see
            // removeProfile).
            updState(new Process());
            ActivationRequest request = new ActivationRequest(this, settings);
            request.setHandler();
            activation = new SendRequest().execute(request);
        }
    }

    /**
     * Display the reason the request failed to the user
     * Return to a point of being able to re-try the request
     * @param bundle Returned error information
     */
    void registrationFailed(Bundle bundle){
        // Returning to PARTIAL keeps the scanned settings, so Save can retry without rescanning.
        updState(new Partial());
        String toast = RequestTool.getToast(bundle.getInt(Request.TOAST), Settings.this, bundle.getInt(Request.RESPONSE_CODE));
        RequestTool.showToast(Settings.this, toast);
    }

    /**
     * Modify settings according to the signature and registration token returned
     * @param response Json from registration
     */
    void updSettingsWithResponse(final RegistrationJSON response){
        String sig;
        String regToken;
        sig = response.getSig();
        regToken = response.getRegToken();

        // The token and the signature must be both present or both absent; only one of them raises
        // AssertionError. When both are absent, the signature from the QR code is kept.
        if(regToken.isEmpty() != sig.isEmpty()){
            throw new AssertionError();
        }

        if(!regToken.isEmpty()){
            settings.put("reg_token", regToken);
        }

        if(!sig.isEmpty()){
            settings.put("pref_sig", sig);
        }
    }

    /**
     * Go to LaunchPad, with a hint if there are multiple profiles
     */
    private void runLaunchPad(){
        Intent transition = new Intent(this, LaunchPad.class);
        if(InstanceSettings.getProfileCount(this) > 1 ){
            transition.putExtra("Hint", SETTINGS_HINT);
        }
        transition.setClass(getApplicationContext(), LaunchPad.class);
        startActivity(transition);
        finish();
    }

    private boolean checkIfIndex(Bundle bundle){
        String response;
        response = bundle.getString(Request.RESPONSE);
        // A response containing this marker counts as a failed registration even when the request
        // itself succeeded.
        if(response.contains("81A84EBD-2CE5-4794-8341-E1828711FFBC")){
            return true;
        }
        return false;
    }

    /**
     * Determine if activation has completed successfully
     *
     * @param bundle Bundle result from activation
     */
    @Override
    public void handleResults(Bundle bundle) {
       // A cancelled request still reports; its result is dropped.
       if(activation.isCancelled()){
           return;
       }
       if(!Request.success(bundle) || checkIfIndex(bundle)){
           registrationFailed(bundle);
       }
       else{
           updSettingsWithResponse(new RegistrationJSON(RegistrationJSON.getJson(bundle.getString(Request.RESPONSE))));
           // The profile is stored before counting, so a count of 1 means this is the only
           // profile.
           InstanceSettings.createProfile(settings, this.getBaseContext());
           if(InstanceSettings.getProfileCount(this) == 1){
               runWebView();
           }
           else{
               runLaunchPad();
           }
       }
    }

    /**
     * Go to WebView, as this is the first registration
     */
    private void runWebView(){
        Intent transition = new Intent();
        transition.setClass(getApplicationContext(), IDM.class);
        transition.putExtra("reload", true);
        startActivity(transition);
        finish();
    }

    /**
     * Basic dialog, callers add buttons and show it
     *
     * @param title   Dialog box title
     * @param message Message to be shown
     * @return The new dialog
     */
    private AlertDialog baseDialog(String title, String message){
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        return dialog;
    }

    /**
     * Set positive, negative, neutral buttons, with dismiss action listener
     *
     * @param dialog      To set the button in
     * @param buttonType  Where the position should be
     * @param buttonValue Display name of the button
     */
    private void setDismiss(AlertDialog dialog, final int buttonType, String buttonValue){
        dialog.setButton(buttonType, buttonValue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Dialog, when the scanned QR code is invalid
     */
    private void invalidQRCode(){
        AlertDialog dialog = baseDialog(getString(R.string.settings_invalid_qr_alert_title), getString(R.string.settings_invalid_qr_alert_message));
        setDismiss(dialog, AlertDialog.BUTTON_NEUTRAL,  getString(R.string.ok));
        dialog.show();
    }

    /**
     * After confirmation, cancel a registration in progress, or remove the current profile
     */
    private void removeProfile(){
        AlertDialog dialog = baseDialog(getString(R.string.settings_delete_alert_title), getString(R.string.settings_delete_alert_message));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // During PROCESS, delete cancels the request and returns to the initial state; no
                // stored profile is removed. A screen recreated in PROCESS holds no request.
                if(state == StateActions.PROCESS) {
                    if(activation != null)
                        activation.cancel(true);
                    initialState();
                    changeToState();
                }
                else{
                    InstanceSettings.deleteCurrentProfile(getApplicationContext());
                    // With no current profile left the clean screen is shown; otherwise the
                    // existing-profile screen is shown.
                    if (InstanceSettings.getCurrentProfile(getApplicationContext()).isEmpty()) {
                        updState(new Clean());
                    }
                    else {
                        updState(new ExistingProfile());
                    }
                }
                dialog.dismiss();
            }
        });
        setDismiss(dialog, AlertDialog.BUTTON_NEGATIVE,  getString(R.string.cancel));
        dialog.show();
    }


    /**
     * Connect action listeners
     */
    private void setViews()
    {
        // settings_qr must exist in the layout. The save and delete views are optional and are
        // wired only when present.
        qrButton = findViewById(R.id.settings_qr);
        qrButton.setOnClickListener(this);

        View view = findViewById(R.id.settings_save);
        if (view != null){
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.settings_delete);
        if(view != null){
            view.setOnClickListener(this);
        }
    }

    /**
     * Go back normally if a profile exists, else return to the intro screen
     */
    @Override
    public void onBackPressed() {
        // With no profiles, back opens the intro screen instead of returning to the previous one.
        if(InstanceSettings.getProfileCount(this) > 0){
            super.onBackPressed();
        }
        else{
            Intent intent = new Intent();
            intent.setClass(this, Intro.class);
            startActivity(intent);
            finish();
        }
    }

}
