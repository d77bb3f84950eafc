/*
 * Tracks network reachability from system connectivity broadcasts in one static flag that any
 * thread may read.
 */
package com.brisario.lagulathipluslirikviral2020;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps the last connectivity change that the system announced. Until the first one arrives the
 * device counts as connected.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    /**
     * volatile, so a value written in onReceive on the main thread is seen by readers on other
     * threads.
     */
    private static volatile boolean connected = true;

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without EXTRA_NO_CONNECTIVITY counts as connected.
        connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
