/*
 * Checks, through the ConnectivityManager of the application context, whether the active network
 * is connected and of the Wi-Fi type.
 */
package com.prirovex.laguperpisahansekolah;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /** Whether the connected network is Wi-Fi. */
    public static boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No manager or no active network gives false.
        NetworkInfo info = (manager != null ? manager.getActiveNetworkInfo() : null);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
