package com.elteren.app.activities.idm.network;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.HashMap;

/**
 * HID Broadcast receiver class, listens for changes in the download directory and
 * triggers other HID responses to those changes.
 */

public class HIDBroadCastReceiver extends BroadcastReceiver {

    /**
     * Only ACTION_DOWNLOAD_COMPLETE is acted on in onReceive; intents with this action are
     * received but ignored.
     */
    public static final String HID_BROADCAST_ID = "HID_BROADCAST_ID";

    HIDDownloadManager downloadManager;
    AppCompatActivity activity;

    public HIDBroadCastReceiver (HashMap<String, String> instanceSettings, AppCompatActivity activity, WebView vw) {
        downloadManager = new HIDDownloadManager(instanceSettings, vw, activity);
        this.activity = activity;
    }

    /**
     * Start Receiver
     */
    public void startBroadCastReceiver () {
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(HID_BROADCAST_ID);
        // Each call must be paired with removeBroadCastReceiver. Unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        activity.registerReceiver(this, intentFilter);
    }

    /**
     * Stop receiver
     */
    public void removeBroadCastReceiver () {
        activity.unregisterReceiver(this);
    }




    /**
     * Handle Download event distribution
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The download id is not checked, so any completed download shows the newest file in the
        // HID directory.
        if(action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
            handleDownload(context);
        }
    }

    /**
     * When we get a download complete, make sure the vcf file gets shown to the user.
     */
    private void handleDownload(Context context){
        File download = downloadManager.getVCard();
        // Nothing was downloaded into the directory, so there is nothing to show.
        if (download == null) {
            return;
        }
        // The authority must match the FileProvider declared in the manifest. getUriForFile throws
        // if the file is outside its configured paths.
        Uri downloaduri = FileProvider.getUriForFile(activity, "com.elteren.app.FileProvider", download);
        Intent install = new Intent();
        install.setAction(Intent.ACTION_VIEW);
        // Lets the viewer read the content URI without holding storage permission itself.
        install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.setDataAndType(downloaduri, "text/vcard");
        context.startActivity(install);
    }


}
