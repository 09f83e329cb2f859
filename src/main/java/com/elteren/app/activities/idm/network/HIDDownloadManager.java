package com.elteren.app.activities.idm.network;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.elteren.app.R;
import com.elteren.app.util.crypto.HTTPAuth;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles Downloading of the vcf file from the Server. Authentication is handled by passing an auth
 * header.
 */

public class HIDDownloadManager {

    /**
     * Every download is saved here, and getVCard and repeatDownloads both scan this directory.
     */
    private final String HID_DIR;

    /**
     * In milliseconds. A file written 2000 ms ago blocks a new download; one written 4000 ms ago
     * does not.
     */
    private static int DOWNLOAD_DELAY = 3500;

    /**
     * Request code passed to requestPermissions; the permission result handler must check for the
     * same value.
     */
    public static int DOWNLOAD_PERMISSIONS = 2;
    public static Set<String> PERMISSION_LIST = new HashSet<String>(
        Arrays.asList(

                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE
        ));
    private static final String TAG = "HIDDownloadManger";

    private FragmentActivity activity;


    public HIDDownloadManager (HashMap<String, String> instanceSettings, WebView vw,
                               AppCompatActivity activity) {
        this.activity = activity;
        HID_DIR = Environment.getExternalStorageDirectory() + "/" +
                activity.getString(R.string.external_storage_dir);
        setListener(instanceSettings, vw);
        createHIDDir();
    }

    /**
     * Get us back the file that's most recently put in the download folder.
     *
     * @return the newest file, or null if the folder is empty.
     */
    File getVCard() {
        File hidDir = new File(HID_DIR);
        // listFiles returns null when the directory is missing or cannot be read.
        if (hidDir.listFiles() == null || hidDir.listFiles().length == 0) {
            return null;
        }
        // Because the comparison is strict, the first file in listing order wins on equal
        // timestamps.
        File newest = hidDir.listFiles()[0];
        for (File f: hidDir.listFiles()) {
            if (f.lastModified() > newest.lastModified()) {
                newest = f;
            }
        }
        return newest;
    }

    /**
     * Set our download listener so that we can handle the download by launching the vcf intent
     * Some things of note:
     *
     *  The vcf file is downloaded into our own directory rather than the default downloads folder.
     *
     *  A new download is skipped until a minimum amount of time has passed since our previous download.
     *
     * @param vw Our WebView.
     */
    public void setListener(final HashMap<String, String> instanceSettings, final WebView vw) {
        vw.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition,
                                        String mimetype,
                                        long contentLength) {
                // While permissions are missing, this download is dropped and the user has to
                // start it again after granting.
                if (requestPermission()) { return ;}
                // Skips the request if any file in the directory changed within DOWNLOAD_DELAY.
                if (repeatDownloads()) { return ;}
                DownloadManager manager = (DownloadManager)vw.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                Uri request = Uri.parse(url);

                DownloadManager.Request downloadVcf = new DownloadManager.Request(request);
                // Every download targets the same file name inside HID_DIR. The download manager
                // does not overwrite a file, so the previous card is removed first.
                File vcard = new File(HID_DIR, "vcard.vcf");
                vcard.delete();
                downloadVcf.setDestinationUri(Uri.fromFile(vcard));
                String pageUrl = vw.getUrl();
                // Credentials are sent only to the page's own origin, never to links pointing at
                // other hosts.
                if (pageUrl != null && sameOrigin(request, Uri.parse(pageUrl))) {
                    downloadVcf.addRequestHeader("Authorization", HTTPAuth.getEncodedAuthStr(instanceSettings));
                }
                downloadVcf.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                manager.enqueue(downloadVcf);
            }

        });
    }

    /**
     * Whether two URIs share scheme, host and port.
     */
    private static boolean sameOrigin(Uri a, Uri b) {
        return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
                && a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
                && a.getPort() == b.getPort();
    }

    /**
     * How long has it been since our most recent download?
     */
    private boolean repeatDownloads() {
        File hidDir = new File(HID_DIR);
        if (hidDir.listFiles() == null || hidDir.listFiles().length == 0) {
            return false;
        }
        // Holds the newest lastModified time found in the directory.
        long newestModified = 0;
        for (File f: hidDir.listFiles()) {
            if (newestModified < f.lastModified()) {
                newestModified = f.lastModified();
            }
        }
        // With DOWNLOAD_DELAY 3500, now 10000 and newest 7000, 3000 < 3500 blocks the download.
        return Calendar.getInstance().getTimeInMillis() - newestModified < DOWNLOAD_DELAY;
    }

    /**
     * Request that the user allow us access to the restricted file store.
     */
    private boolean requestPermission() {
        // Null means every permission was already found granted, so later calls skip the check
        // entirely.
        if (activity == null) {
            return false;
        }
        String[] _permissions =  permissionList(activity);
        if (_permissions.length == 0) {
            // From here on, permissions are not re-checked for the life of this manager.
            activity = null;
            return false;
        }
        // The request is asynchronous. Returning true abandons the current download.
        ActivityCompat.requestPermissions(
                activity, _permissions, DOWNLOAD_PERMISSIONS);
        return true;

    }

    /**
     * List all permissions that we need to download files.
     *
     * @return list of permissions that are needed.
     */
    private static String[] permissionList(FragmentActivity activity) {
        List<String> _permissions = new ArrayList<String>();
        for (String permission: PERMISSION_LIST) {
            // READ_EXTERNAL_STORAGE is treated as granted below API 16, where that permission did
            // not exist.
            boolean notNeeded = permission == Manifest.permission.READ_EXTERNAL_STORAGE
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
            if (!(notNeeded ||
                    ActivityCompat.checkSelfPermission(
                        activity.getBaseContext(), permission)  == PackageManager.PERMISSION_GRANTED)) {
                _permissions.add(permission);
            }
        }

        return _permissions.toArray(new String[_permissions.size()]);
    }

    /**
     * Make sure we have a directory to save our vcf files to.
     */
    private void createHIDDir() {
        File hiddir = new File(HID_DIR);
        if (hiddir.exists()) {
            return;
        }
        try {
            // mkdir creates only the last path segment, so the parent must already exist. On
            // failure this is only logged.
            if (!hiddir.mkdir()) {
                Log.e(TAG, "HID Directory could not be created.");
            }
        } catch (RuntimeException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }


}
