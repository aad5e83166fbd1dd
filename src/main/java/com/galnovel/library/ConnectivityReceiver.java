package com.galnovel.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import timber.log.Timber;

/**
 * Tells one screen when the network comes or goes. Screens create their own receiver, set
 * themselves as its listener and register it at runtime for CONNECTIVITY_ACTION in onResume; the
 * broadcast is sticky, so the listener hears the current state right after registering.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Kept per receiver, not static: MainActivity shows AccountFragment and LiveBookFragment at
     * the same time and each registers its own receiver.
     */
    private ConnectivityReceiverListener connectivityReceiverListener;

    public ConnectivityReceiver() {
        super();
    }

    public void setConnectivityReceiverListener(ConnectivityReceiverListener listener) {
        connectivityReceiverListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isConnected = isConnected(context);
        Timber.i("NETWORK CONNECTED %s", isConnected);
        if (connectivityReceiverListener != null) {
            connectivityReceiverListener.onNetworkConnectionChanged(isConnected);
        }
    }

    /**
     * True when the active network is connected or connecting.
     */
    public static boolean isConnected() {
        return isConnected(PageWerkzApp.getAppContext());
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
