/*
 * Holds the current screen name set through trackScreen and announces each accepted name as a
 * StartScreenName event that describes the current activity's root view and class. A name is
 * applied at once when delay is 0; otherwise it is applied later by a StartScreen task on the
 * TaskScheduler. Empty names are rejected and long ones are cut to 250 characters. Creating an
 * activity clears the name unless the ActivityProvider asks for it to be kept.
 */
package com.soltefen.mobile.monitor;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.soltefen.mobile.core.Lifecycle;
import com.soltefen.mobile.events.EventData;
import com.soltefen.mobile.events.EventSink;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.scheduling.TaskScheduler;
import com.soltefen.mobile.tracking.ActivityProvider;
import com.soltefen.mobile.ui.ViewUtils;

public class ScreenNameTracker implements Lifecycle.ActivityCallbacks {

    public static final int MAX_SCREEN_NAME_LENGTH = 250;
    public static final Logger LOG = LogFactory.getLogger(ScreenNameTracker.class);
    public String screenName;
    public final EventSink eventSink;
    public final ActivityProvider activityProvider;
    public final TaskScheduler scheduler;

    public ScreenNameTracker(EventSink eventSink, ActivityProvider activityProvider, TaskScheduler scheduler) {
        this.eventSink = eventSink;
        this.activityProvider = activityProvider;
        this.scheduler = scheduler;
    }


    @Override
    public void onActivityResumed(Object activityProvider, Activity activity) {

    }

    @Override
    public void onActivityAppear(Object activityProvider, Activity activity) {

    }

    @Override
    public void onActivityCreated(Object activityProvider, Activity activity) {
        if (!this.activityProvider.shouldRetainScreenName()) {
            clearScreenName();
        }
    }

    @Override
    public void onActivityStarted(Object activityProvider, Activity activity) {

    }

    private void applyScreenName(String name) {
        if (TextUtils.isEmpty(name)) {
            LOG.log('s', "Empty screen name is not permitted");
            return;
        }
        // Example: a 300-character name is stored as its first 250 characters.
        screenName = name.length() > MAX_SCREEN_NAME_LENGTH ? name.substring(0, MAX_SCREEN_NAME_LENGTH) : name;
        // The name is not put on the event; it stays in screenName for getScreenName.
        sendScreenEvent();
    }

    private void sendScreenEvent() {
        View rootView = null;
        Class activityClass = null;
        Activity activity = activityProvider.getCurrentActivity();
        // With no current activity, the event is still dispatched, with a null root view and a
        // null class.
        if (activity != null) {
            rootView = ViewUtils.getRootView(activity.getWindow());
            activityClass = activity.getClass();
        }
        EventData nameEvent = new EventData(rootView);
        nameEvent.setScreenClass(activityClass);
        eventSink.dispatch(EventSink.EventType.StartScreenName, nameEvent);
    }

    public void clearScreenName() {
        screenName = null;
    }

    public void trackScreen(final String name, int delay) {
        // Any non-zero delay, negative ones included, takes the scheduled path.
        if (delay == 0) {
            applyScreenName(name);
        } else {
            try {
                scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // Runs later, so the name captured now is applied against whichever
                        // activity is current at that time.
                        dispatchScreenName(ScreenNameTracker.this, name);
                    }
                }, TaskScheduler.TaskType.StartScreen, false, delay);
            } catch (Exception e) {
                LOG.log('e', "Could not schedule task %s due to exception", e, TaskScheduler.TaskType.Fragment);
            }
        }
    }

    public static void dispatchScreenName(ScreenNameTracker tracker, String name) {
        tracker.applyScreenName(name);
    }

    public String getScreenName() {
        return screenName;
    }

    public boolean hasScreenName() {
        // True only for a non-null, non-empty name; clearScreenName makes it false.
        return !TextUtils.isEmpty(screenName);
    }
}
