/*
 * Times each activity and fragment in two phases with a TimerPair. The first stopwatch runs from
 * creation, or first start or appear, until the first resume. The second adds up resumed time and
 * is paused on each pause. Activities are keyed by hashCode and fragments by simple class name, so
 * fragments of the same class share one entry. When an activity stops, its pair is removed and
 * dispatched as a PageUnload event together with every fragment timer gathered since the previous
 * stop, and the fragment map is then reset.
 */
package com.soltefen.mobile.monitor;

import android.app.Activity;

import com.soltefen.mobile.core.Lifecycle;
import com.soltefen.mobile.events.EventData;
import com.soltefen.mobile.events.EventSink;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.tracking.MetricsSnapshot;

import java.util.HashMap;
import java.util.Map;

public class PageMetricsTracker implements Lifecycle.ActivityCallbacks, Lifecycle.FragmentCallbacks,
        Lifecycle.MonitorCallbacks, Lifecycle.ActivityStopCallbacks {
    public static final Logger LOG = LogFactory.getLogger(PageMetricsTracker.class);

    /**
     * Keyed by Activity.hashCode(); an entry lives from create, or start, until stop.
     */
    public Map<Integer, TimerPair> activityTimers = new HashMap<>();
    /**
     * Keyed by simple class name; the whole map is replaced on every activity stop.
     */
    public Map<String, TimerPair> fragmentTimers = new HashMap<>();

    /**
     * Volatile, so a disable call on another thread is seen by the lifecycle callbacks.
     */
    public volatile boolean enabled = true;
    public EventSink eventSink;

    public PageMetricsTracker(EventSink eventSink) {
        this.eventSink = eventSink;
    }

    @Override
    public void onMetrics(MetricsSnapshot metrics) {
    }

    private void startActivityTimer(Activity activity) {
        TimerPair timers = new TimerPair();
        timers.getFirst().start();
        // Overwrites any pair already stored for the same hash, which restarts that activity's
        // timing.
        activityTimers.put(activity.hashCode(), timers);
    }

    private void startFragmentTimer(Class clazz) {
        TimerPair timers = new TimerPair();
        timers.getFirst().start();
        fragmentTimers.put(clazz.getSimpleName(), timers);
    }

    @Override
    public void onFragmentAppear(Class clazz) {
        if (!enabled) {
            return;
        }
        // Creates a pair only when onFragmentCreated has not, so an appear after a create keeps
        // the earlier start time.
        if (fragmentTimers.get(clazz.getSimpleName()) == null) {
            startFragmentTimer(clazz);
        }
    }

    @Override
    public void onFragmentResumed(Class clazz, EventData lastEvent) {
        if (!enabled) {
            return;
        }
        TimerPair tp = fragmentTimers.get(clazz.getSimpleName());
        if (tp != null) {
            // Ends the first phase and starts counting resumed time. On a later resume the first
            // stopwatch is already stopped, and the second continues from its previous total.
            tp.getFirst().stop();
            tp.getSecond().start();
        } else {
            LOG.log('w', "onFragmentResumed: Fragment '%s' not found", clazz.getSimpleName());
        }
    }

    @Override
    public void onActivityStopped(Object activityProvider, Activity activity) {
        if (!enabled) {
            return;
        }
        TimerPair tp = activityTimers.remove(activity.hashCode());
        Map<String, TimerPair> fragmentTimers = this.fragmentTimers;

        // Swaps in a fresh map before dispatching, so the event keeps the old map and later
        // fragment callbacks fill the new one. The reset happens even when the activity has no
        // pair.
        this.fragmentTimers = new HashMap<>();
        if (tp != null) {
            // Stops resumed time in case onActivityPaused did not; stop does nothing if the
            // stopwatch is not running.
            tp.getSecond().stop();
            EventData data = new EventData(activity.getClass());
            data.put("PageUnloadMetrics", tp);
            data.put("PageUnloadFragmentsMetrics", fragmentTimers);
            eventSink.dispatch(EventSink.EventType.PageUnload, data);
        } else {
            LOG.log('w', "onActivityStopped: Activity '%s' not found", activity.getClass().getSimpleName());
        }
    }


    @Override
    public void onFragmentCreated(Class clazz) {
        if (!enabled) {
            return;

        }
        // Unlike onFragmentAppear, this always replaces an existing entry and restarts its timing.
        startFragmentTimer(clazz);
    }

    @Override
    public void onFragmentPaused(Class clazz, EventData lastEvent) {
        if (!enabled) {
            return;
        }
        TimerPair tp = fragmentTimers.get(clazz.getSimpleName());
        if (tp != null) {
            // Pauses only the resumed-time stopwatch; the first phase is left as it was.
            tp.getSecond().stop();
        } else {
            LOG.log('w', "onFragmentPaused: Fragment '%s' not found", clazz.getSimpleName());
        }
    }

    @Override
    public void onIdle() {
    }

    @Override
    public void onActivityResumed(Object activityProvider, Activity activity) {
        if (!enabled) {
            return;
        }
        TimerPair tp = activityTimers.get(activity.hashCode());
        if (tp != null) {
            tp.getFirst().stop();
            tp.getSecond().start();
        } else {
            LOG.log('w', "onActivityResumed: Activity '%s' not found", activity.getClass().getSimpleName());
        }
    }

    @Override
    public void onActivityAppear(Object activityProvider, Activity activity) {
        // Only logs, and does so even when the tracker is disabled.
        LOG.log('d', "onActivityAppear:'%s'", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Object activityProvider, Activity activity) {
    }

    @Override
    public void onActivityPaused(Object activityProvider, Activity activity) {
        if (!enabled) {
            return;
        }
        TimerPair tp = activityTimers.get(activity.hashCode());
        if (tp != null) {
            tp.getSecond().stop();
        } else {
            LOG.log('w', "onActivityPaused: Activity '%s' not found", activity.getClass().getSimpleName());
        }

    }

    @Override
    public void onActivityCreated(Object activityProvider, Activity activity) {
        if (!enabled) {
            return;
        }
        // Always starts a new pair, even if onActivityStarted already made one.
        startActivityTimer(activity);
    }

    @Override
    public void onActivityStarted(Object activityProvider, Activity activity) {
        if (!enabled) {
            return;
        }
        // Creates a pair only when none exists, so the usual create-then-start order keeps the
        // creation time.
        if (activityTimers.get(activity.hashCode()) == null) {
            startActivityTimer(activity);
        }
    }

    @Override
    public void disable() {
        enabled = false;
    }
}
