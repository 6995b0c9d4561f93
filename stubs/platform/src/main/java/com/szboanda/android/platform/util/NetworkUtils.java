package com.szboanda.android.platform.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stands in for the platform library's NetworkUtils.
 */
public class NetworkUtils {

    /**
     * @return whether the active network is connected
     */
    public static boolean isNetworkOpened(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
