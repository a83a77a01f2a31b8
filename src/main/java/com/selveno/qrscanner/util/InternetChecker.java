/*
 * Reports whether the active network is connected, treating the absence of an active network as
 * offline.
 */
package com.selveno.qrscanner.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetChecker {

    /**
     * Whether a network is connected.
     */
    public static boolean check(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that is present but still connecting also counts as not connected.
        return info != null && info.isConnected();
    }
}
