/*
 * Broadcast receiver that handles connectivity-change broadcasts. On each one it reads the
 * connected state once and passes that same value to every registered ConnectivityListener.
 * Listeners are kept in a plain list, so a listener added twice is notified twice, and
 * removeListener drops only one entry.
 */
package com.soltefen.mobile.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.utils.ConnectivityUtils;

import java.util.ArrayList;
import java.util.Collection;

public class NetworkReceiver extends BroadcastReceiver {

    public static final Logger LOG = LogFactory.getLogger(NetworkReceiver.class);

    public Collection<ConnectivityListener> listeners = new ArrayList<>();

    public void clearListeners() {
        listeners.clear();
    }

    public void addListener(ConnectivityListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConnectivityListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LOG.log('i', "Network connectivity change");
        // Any other action is logged and then ignored, so listeners hear only about connectivity
        // broadcasts.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            boolean state = ConnectivityUtils.isConnected(context);
            for (ConnectivityListener listener : listeners) {
                // A listener that throws is logged and skipped, so the listeners after it are
                // still notified.
                try {
                    listener.onConnectivityChanged(state);
                } catch (Throwable e) {
                    LOG.log('i', "Error when notifying listener of type %s", listener.getClass());
                }
            }
        }
    }

    public interface ConnectivityListener {
        void onConnectivityChanged(final boolean state);
    }
}
