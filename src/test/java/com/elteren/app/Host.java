package com.elteren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elteren.app.activities.settings.Settings;
import com.elteren.app.util.qrreader.QRReaderActivity;
import com.elteren.app.util.settings.InstanceSettings;
import com.google.android.gms.vision.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import iamserver.IamServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/** What the tests play: the host's looper, the camera's picture and the user's scan. */
public final class Host {
    private Host() {
    }

    /** Where no server listens: requests there are refused at once. */
    public static final String NO_SERVER = "http://127.0.0.1:1/idm";

    /** Stores an activated profile as a registration does, and makes it current. */
    public static void createProfile(String name) {
        createProfile(name, "110100", NO_SERVER);
    }

    public static void createProfile(String name, String version, String appUrl) {
        HashMap<String, String> settings = new HashMap<>();
        settings.put("pref_app_url", appUrl);
        settings.put("pref_username", "alice");
        settings.put("pref_regid", "idm/" + name);
        settings.put("pref_sig", "sig");
        settings.put("pref_product_version", version);
        settings.put("pref_profile_name", name);
        InstanceSettings.createProfile(settings, RuntimeEnvironment.getApplication());
    }

    /** Idles the main looper until the condition holds, letting background requests finish. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Points the stand-in camera at a picture of a QR code holding the text. */
    public static void showToCamera(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("code", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        System.setProperty(CameraSource.IMAGE_PROPERTY, file.getPath());
    }

    /**
     * Runs the scan the activity started: the camera permission is granted, the surface is
     * created, and the reader's result goes back to the activity.
     */
    public static void scan(Activity activity, String text) throws Exception {
        showToCamera(text);
        // Only the reader is started for a result; what other screens started before is dropped.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        QRReaderActivity reader = Robolectric.buildActivity(QRReaderActivity.class, request).setup().get();
        SurfaceView surface = reader.findViewById(R.id.camera_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        shadowOf(activity).receiveResult(request, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
    }

    /** The dialog on top, which must show the title. */
    public static AlertDialog assertDialogTitle(int title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView shown = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(RuntimeEnvironment.getApplication().getString(title), shown.getText().toString());
        return dialog;
    }

    /** Clicks the dialog's positive button after typing the text into its EditText. */
    public static void answerDialog(int editText, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(editText)).setText(text);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Registers a profile as the user does: Settings, scan the server's code, Save, name it.
     * Returns Settings once it has started the next screen.
     */
    public static Settings register(IamServer server, String user, String profile) throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        waitFor(() -> !InstanceSettings.getGCMToken(settings).isEmpty());
        settings.findViewById(R.id.settings_qr).performClick();
        scan(settings, server.registrationCode(user));
        settings.findViewById(R.id.settings_save).performClick();
        answerDialog(R.id.dialog_profile_name, profile);
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        return settings;
    }
}
