/*
 * Reports, from the system's connectivity service, whether an active network exists and is
 * connected.
 */
package com.elteren.app.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connection {

    /**
     * True when the device has a connected network.
     */
    public static boolean checkNetworkConnectivity(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the result is null, which yields false rather than an exception.
        return network != null && network.isConnected();
    }
}
