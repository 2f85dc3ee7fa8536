/*
 * Reports the app moving to the background by dispatching an "AppBackground" event of type
 * Background to the given EventSink, until disable switches it off. The metrics, idle and
 * foreground callbacks do nothing.
 */
package com.soltefen.mobile.monitor;

import com.soltefen.mobile.core.Lifecycle;
import com.soltefen.mobile.events.EventData;
import com.soltefen.mobile.events.EventSink;
import com.soltefen.mobile.tracking.MetricsSnapshot;

public class AppBackgroundMonitor implements Lifecycle.AppStateCallbacks, Lifecycle.MonitorCallbacks {

    public boolean enabled = true;
    public EventSink eventSink;

    public AppBackgroundMonitor(EventSink eventSink){
        this.eventSink = eventSink;
    }

    @Override
    public void onMetrics(MetricsSnapshot metrics) {

    }

    @Override
    public void onIdle() {

    }

    @Override
    public void onAppBackground(Object source) {
        // Once disabled it stays silent; nothing in this class sets enabled back to true.
        if (enabled) {
            EventData event = new EventData("AppBackground");
            eventSink.dispatch(EventSink.EventType.Background, event);
        }
    }

    @Override
    public void onAppForeground(Object source) {

    }

    @Override
    public void disable(){
        this.enabled = false;
    }
}
