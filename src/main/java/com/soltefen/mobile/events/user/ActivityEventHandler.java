/*
 * Declares a callback that receives an activity with a timestamp and also hears connectivity
 * changes, plus the event categories used to tag dispatched events.
 */
package com.soltefen.mobile.events.user;

import android.app.Activity;

import com.soltefen.mobile.monitor.NetworkReceiver.ConnectivityListener;

public interface ActivityEventHandler extends ConnectivityListener {

    void onActivityEvent(Activity activity, long timestamp);

    public enum EventType {
        Touch,
        Activity,
        Fragment,
        Key,
        Tilt,
        View,
        Web,
        Dialog,
        Crash,
        Custom,
        sessionAggregation,
        PayLoad,
        PageUnload,
        AppBackground,
        Debug,
        Metrics,
        NetworkConnected,
        NetworkLost
    }

}
