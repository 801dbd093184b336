/*
 * Answers whether a Wi-Fi or mobile network is connected by asking the ConnectivityManager of
 * AppContext for the NetworkInfo of that type. It needs AppContext.onCreate to have run.
 */
package com.pridatra.catchtoy.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pridatra.catchtoy.AppContext;

public class NetworkUtils {
    public static boolean isWifiConnected() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(int type) {
        ConnectivityManager manager =
                (ConnectivityManager) AppContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getNetworkInfo(type);
        // A device without that network type returns null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
