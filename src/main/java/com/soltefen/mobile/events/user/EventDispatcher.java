/*
 * Turns gestures, key presses, orientation changes, activity and fragment lifecycle callbacks and
 * events from an event registry into TouchEvent objects stamped with the current session id and a
 * screen name. Every event is wrapped in an EventWorker, which fills in its timestamp, passes it
 * to one of the view processor's handlers, sets its source type and, when posting is asked for,
 * hands it to the event recorder. queueEvent either runs the worker on the calling thread or
 * schedules it. dispatchEventForState chooses scheduling only while the view state is not a popup,
 * dialog or floating window. Activity and fragment events are delayed by screenRenderDelayMs,
 * which configuration changes update. An orientation change sets a tilt flag in the state tracker
 * that the next activity event reads and clears.
 */
package com.soltefen.mobile.events.user;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.soltefen.mobile.ErrorReporter;
import com.soltefen.mobile.GlassboxDisplayable;
import com.soltefen.mobile.config.remote.Configuration;
import com.soltefen.mobile.config.remote.ConfigurationListener;
import com.soltefen.mobile.events.Event;
import com.soltefen.mobile.events.EventRecorder;
import com.soltefen.mobile.events.EventRegistry;
import com.soltefen.mobile.events.EventRegistry.EventListener;
import com.soltefen.mobile.events.ListenerFactory;
import com.soltefen.mobile.events.MetricType;
import com.soltefen.mobile.events.UserAction;
import com.soltefen.mobile.events.gesture.PointList;
import com.soltefen.mobile.events.gesture.listeners.TouchListener;
import com.soltefen.mobile.events.network.RequestResponseInfo;
import com.soltefen.mobile.events.user.ActivityEventHandler.EventType;
import com.soltefen.mobile.struggle.EventHandler;
import com.soltefen.mobile.events.user.processing.ViewProcessor;
import com.soltefen.mobile.exceptions.AbortedException;
import com.soltefen.mobile.exceptions.ProcessingException;
import com.soltefen.mobile.exceptions.SchedulerException;
import com.soltefen.mobile.lifecycle.ScreenResolver;
import com.soltefen.mobile.lifecycle.listeners.ActivityLifecycleListener;
import com.soltefen.mobile.lifecycle.listeners.FragmentLifecycleListener;
import com.soltefen.mobile.lifecycle.listeners.KeyEventListener;
import com.soltefen.mobile.lifecycle.listeners.OrientationListener;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.monitor.ScreenNameTracker;
import com.soltefen.mobile.monitor.TimerPair;
import com.soltefen.mobile.scheduling.Scheduler;
import com.soltefen.mobile.scheduling.Scheduler.TaskType;
import com.soltefen.mobile.screenmodel.json.JsonFormat;
import com.soltefen.mobile.screenmodel.session.SessionManager;
import com.soltefen.mobile.state.StateTracker;
import com.soltefen.mobile.state.view.ViewState;
import com.soltefen.mobile.ui.ViewUtils;
import com.soltefen.mobile.ui.web.DomBlob;
import com.soltefen.mobile.ui.web.DomEvent;
import com.soltefen.mobile.utils.ClassUtils;

import java.util.Collection;
import java.util.Map;

/**
 * EventDispatcher - main receiver of gesture events and activity events.
 * The events are bundled into TouchEvent and handed to the view processor's event handlers.
 */
public class EventDispatcher implements ActivityEventHandler, TouchListener,
        KeyEventListener, OrientationListener, FragmentLifecycleListener, ConfigurationListener, ActivityLifecycleListener {

    public final SessionManager sessionManager;
    public final EventRecorder eventRecorder;
    public final ViewProcessor viewProcessor;
    public final Scheduler scheduler;
    public final StateTracker stateTracker;
    public final ErrorReporter errorReporter;
    public final ScreenNameTracker screenNamer;
    /**
     * Points of the last dispatched gesture, shared by the single- and two-pointer paths, so a
     * repeat from either path is dropped.
     */
    public PointList lastTouchEvent;
    public final ScreenResolver screenResolver;
    /**
     * Delay in milliseconds before an activity event is built after onActivityStarted, and the
     * base for the fragment delay (this plus 100); replaced by the configured value whenever the
     * configuration changes.
     */
    public long screenRenderDelayMs = 700L;

    public static final Logger LOG = LogFactory.getLogger(EventDispatcher.class);

    public EventDispatcher(EventRecorder eventRecorder,
                           ViewProcessor viewProcessor,
                           Scheduler scheduler,
                           SessionManager sessionManager,
                           EventRegistry eventRegistry,
                           StateTracker stateTracker,
                           ErrorReporter errorReporter,
                           ListenerFactory listenerFactory,
                           ScreenNameTracker screenNamer,
                           ScreenResolver screenResolver) {
        this.viewProcessor = viewProcessor;
        this.scheduler = scheduler;
        this.sessionManager = sessionManager;
        this.eventRecorder = eventRecorder;
        this.stateTracker = stateTracker;
        this.errorReporter = errorReporter;
        this.screenNamer = screenNamer;
        this.screenResolver = screenResolver;
        // Only the error listener is wrapped by the listener factory; every other listener is
        // registered as given.
        eventRegistry.register(EventRegistry.EventKind.Error, listenerFactory.wrap(new EventListener() {
            @Override
            public void onEvent(Event event) {
                LOG.log('d', "On error event %s", event);
                // Only an explicit false counts as non-fatal; a missing or true flag makes the
                // crash fatal.
                boolean isNonFatal = Boolean.FALSE.equals(event.get("isFatalException"));
                // The crash event is processed even when fatal, but the worker records it, and
                // recordError then receives it, only when it is non-fatal.
                TouchEvent touchEvent = createCrashEvent(event, isNonFatal);
                if(!isNonFatal) return;
                eventRecorder.recordError(touchEvent);
            }
        }));
        eventRegistry.register(EventRegistry.EventKind.ViewFocusedChanged, new EventListener() {
            @Override
            public void onEvent(Event event) {
                if (event == null) {
                    LOG.log('w', "event notification with null parameters !");
                    return;
                }

                LOG.log('d', "On Event for event %s", event.getName());
                Object context = event.get("Context");
                // The Context value becomes the responder screen name only when it is a String;
                // anything else leaves it null.
                String responderScreenName = (context instanceof String) ?
                        (String)context :
                        null;
                TouchEvent touchEvent = new TouchEvent(sessionManager.getSessionId(),
                        UserAction.SetText, responderScreenName);
                touchEvent.setTargetView(event.getView());
                // Focus time is copied only when the event carries it as a Long.
                if (event.get("FocusTime") instanceof Long) touchEvent.setFocusTime((Long) event.get("FocusTime"));
                // Passing false runs the worker on this thread with the default handler, so the
                // event is recorded before this listener returns.
                queueEvent(EventType.View, touchEvent, false);

            }
        });
        eventRegistry.register(EventRegistry.EventKind.WebViewEvent, new EventListener() {
            @Override
            public void onEvent(Event soltefenEvent) {
                LOG.log('d', "On hybrid dom event");
                // Without a dom, the event's own action and the tracker's screen name are used.
                DomEvent dom = (DomEvent) soltefenEvent.get("dom");
                String screenName = dom != null ? dom.getScreenName() : stateTracker.getScreenName();
                TouchEvent touchEvent = new TouchEvent(sessionManager.getSessionId(),
                        dom != null ? dom.getAction() : soltefenEvent.getAction(), screenName);
                // The dom is stored even when null; setTimestamp reads a Web event's time from it
                // unless the event already has a positive timestamp.
                touchEvent.setDomEvent(dom);
                touchEvent.setTargetView(soltefenEvent.getView());
                queueEvent(EventType.Web, touchEvent, false);
            }
        });

        eventRegistry.register(EventRegistry.EventKind.DialogPopup, new EventListener() {
            @Override
            public void onEvent(Event event) {
                TouchEvent touchEvent = new TouchEvent(sessionManager.getSessionId(),
                        event.getAction(), stateTracker.getScreenName());
                queueEvent(EventType.Dialog, touchEvent, false);
            }
        });

        eventRegistry.register(EventRegistry.EventKind.StartScreenName, new EventListener() {
            @Override
            public void onEvent(Event event) {
                String screenName = event.getScreenName();
                // Passes true as the tilt flag, so a screen name held by the name tracker wins
                // over this event's name and the Flutter check is skipped.
                sendActivityEventFor(event.getView(), event.getTargetClass(), screenName,
                        screenResolver.resolveId(screenName),
                        System.currentTimeMillis(), true);
            }
        });

        eventRegistry.register(EventRegistry.EventKind.Custom, new EventListener() {
            @Override
            public void onEvent(Event event) {
                TouchEvent touchEvent = new TouchEvent(sessionManager.getSessionId(),
                        event.getCustomName(), event.getCustomAttributes(), stateTracker.getScreenName());
                // Bypasses queueEvent, so no session state is set here; the custom handler runs
                // synchronously and the event is recorded after handling.
                applyScreenName(touchEvent);
                EventWorker eventWorker = new EventWorker(EventType.Custom, touchEvent);
                eventWorker.processCustom();
            }
        });

        eventRegistry.register(EventRegistry.EventKind.PayLoad, new EventListener() {
            @Override
            public void onEvent(Event event) {
                // For PayLoad events without a timestamp, setTimestamp later takes the time from
                // this request/response object.
                RequestResponseInfo requestResponseInfo = (RequestResponseInfo) event.get("rawhttp");
                LOG.log('d', "On PayLoad event, requestResponseInfo=%s", requestResponseInfo);
                TouchEvent touchEvent = new TouchEvent(sessionManager.getSessionId(),
                        requestResponseInfo, stateTracker.getScreenName());
                queueEvent(EventType.PayLoad, touchEvent, false);
            }
        });

        eventRegistry.register(EventRegistry.EventKind.PageUnload, new EventListener() {
            @Override
            public void onEvent(Event event) {
                LOG.log('d', "On PageUnload event");
                TimerPair pageUnloadTimerPair = (TimerPair) event.get("PageUnloadMetrics");
                Map<String, Long> unloadFragmentMetrics = (Map<String, Long>) event.get("PageUnloadFragmentsMetrics");
                Class activityClass = event.getTargetClass();
                // The target class's simple name is preferred over the tracked screen name.
                String screenName = (activityClass != null) ? activityClass.getSimpleName() : stateTracker.getScreenName();
                TouchEvent touchEvent = new TouchEvent(sessionManager.getSessionId(), activityClass,
                        screenName, pageUnloadTimerPair, unloadFragmentMetrics);
                queueEvent(EventType.PageUnload, touchEvent, false);
            }
        });

        eventRegistry.register(EventRegistry.EventKind.Debug, new EventListener() {
            @Override
            public void onEvent(Event event) {
                LOG.log('d', "On Debug event");
                String msg = (String) event.get("message");
                String stackTrace = (String) event.get("errorMessage");
                // These casts unbox, so a missing timestamp or id throws NullPointerException
                // before any event is built.
                long timestamp = (long) event.get("timestamp");
                int line = (int) event.get("id");
                Collection<Integer> pids = (Collection<Integer>) event.get("prev");
                TouchEvent touchEvent = new TouchEvent(sessionManager.getSessionId(),line, msg, timestamp, stackTrace, pids);
                queueEvent(EventType.Debug, touchEvent, false);
            }
        });

        eventRegistry.register(EventRegistry.EventKind.Background, new EventListener() {
            @Override
            public void onEvent(Event event) {
                LOG.log('d', "On AppBackground event");
                TouchEvent touchEvent = new TouchEvent(sessionManager.getSessionId(),
                        UserAction.Background, stateTracker.getScreenName());
                queueEvent(EventType.AppBackground, touchEvent, false);
            }
        });

        eventRegistry.register(EventRegistry.EventKind.DomBlob, new EventListener() {
            @Override
            public void onEvent(Event event) {
                LOG.log('d', "On dom blob event");
                DomBlob blob = (DomBlob) event.get("dom");
                TouchEvent dispatchable = new TouchEvent(sessionManager.getSessionId(), blob, stateTracker.getScreenName());
                // Unlike most registry events, a DOM blob goes through dispatchEventForState, so
                // it is scheduled asynchronously unless a popup, dialog or floating window is
                // showing.
                dispatchEvent(EventType.View, dispatchable);

            }
        });

        eventRegistry.register(EventRegistry.EventKind.Stats, new EventListener() {
            @Override
            public void onEvent(Event event) {
                TouchEvent deviceStats = new TouchEvent(sessionManager.getSessionId(),
                        MetricType.deviceStats, stateTracker.getScreenName());
                // Device stats use the default JSON format and go straight to the direct handler
                // with posting on, skipping queueEvent and therefore its session state.
                deviceStats.setJsonFormat(JsonFormat.DEFAULT);
                applyScreenName(deviceStats);
                EventWorker metricsWorker = new EventWorker(EventType.Metrics, deviceStats);
                metricsWorker.processDirect(true);
            }
        });
    }
    
    /**
     * Builds an unhandled-exception event from the crash details in the registry event, runs it
     * through the direct handler and returns it; forceSend decides whether the worker records it.
     * The crashDuration cast unboxes, so that value must be present, while anrSequenceCount is
     * optional and is applied only when set.
     */
    private TouchEvent createCrashEvent(Event event, boolean forceSend) {
        TouchEvent touchEvent = new TouchEvent(sessionManager.getSessionId(),
                UserAction.UnHandledException, stateTracker.getScreenName());
        Throwable throwable = (Throwable) event.get("exception");
        Thread currentThread = (Thread) event.get("currentThread");
        Map<Thread, StackTraceElement[]> runningThreads = (Map<Thread, StackTraceElement[]>) event.get("runningThreads");
        long duration = (long) event.get("crashDuration");
        // As in the error listener, a missing flag counts as fatal.
        boolean isFatalException = !Boolean.FALSE.equals(event.get("isFatalException"));
        touchEvent.setCrashInfo(throwable, currentThread, runningThreads, duration, isFatalException);
        Integer anrSequenceCount = (Integer) event.get("anrSequenceCount");
        if(anrSequenceCount != null) {
            touchEvent.setAnrSequenceCount(anrSequenceCount);
        }

        // The screen name must be set before the worker is built, because the worker processes the
        // event at once.
        setScreenName(touchEvent);
        new EventWorker(EventType.Crash, touchEvent).processDirect(forceSend);
        return touchEvent;
    }

    /**
     * Builds the activity event and runs it synchronously through the default handler with posting
     * on. The screen name passed to the constructor is replaced: it becomes the tracker's name
     * when the call follows a tilt and the tracker has one, and otherwise displayName, which may
     * be null. For example, after a rotation with the tracker holding a name, displayName is
     * ignored.
     */
    private void sendActivityEvent(View rootView, Class clazz, String displayName, int displayId, long timestamp, boolean triggerFromTiltEvent) {
        boolean setFlutterFlag = false;
        String screenName = clazz != null ? clazz.getSimpleName() : stateTracker.getScreenName();
        TouchEvent touchEvent = new TouchEvent(sessionManager.getSessionId(), clazz, screenName, rootView, displayId, timestamp);
        touchEvent.setScreenName(triggerFromTiltEvent && screenNamer.hasScreenName() ? screenNamer.getScreenName() : displayName);
        touchEvent.setSessionState(stateTracker.getSessionState());
        // Flutter detection checks the current activity against both Flutter activity classes by
        // name, and only for events that a tilt did not trigger.
        if (!triggerFromTiltEvent) {
            setFlutterFlag = ClassUtils.getInstance().isInstanceOf("io.flutter.embedding.android.FlutterActivity", stateTracker.getCurrentActivity()) ||
                    ClassUtils.getInstance().isInstanceOf("io.flutter.embedding.android.FlutterFragmentActivity", stateTracker.getCurrentActivity());
            touchEvent.setFlutter(setFlutterFlag);
        }else {
            LOG.log('d', "Triggering Activity event with screenName: " + touchEvent.getScreenName());
        }
        new EventWorker(EventType.Activity, touchEvent).run();
    }

    /**
     * A SchedulerException is logged and the task is dropped; nothing runs in its place.
     */
    private void scheduleTask(TaskType taskType, Runnable runnable, boolean isBlocking, long delay) {
        try {
            scheduler.schedule(runnable, taskType, isBlocking, delay);
        } catch (SchedulerException e) {
            LOG.log('s', "Could not schedule task %s due to exception", e, taskType);
        }
    }

    /**
     * Web events get source 1, events whose view is a WebView get 6, and every other event gets 2.
     * The Web check comes first, so a Web event on a WebView still gets 1.
     */
    private void setEventSourceType(TouchEvent event, EventType type) {
        if (EventType.Web == type) {
            event.setEventSource(1);
        }
        else if (event.getView() instanceof WebView) {
            event.setEventSource(6);
        }
        else {
            event.setEventSource(2);
        }
    }

    /**
     * Keeps any positive timestamp already on the event. Otherwise, Web events take the DOM
     * event's time, PayLoad events take the request/response time, and every other type takes the
     * current clock; for example, a Touch event with timestamp 0 gets System.currentTimeMillis().
     */
    public static void setTimestamp(EventType method, TouchEvent event) {
        long value = event.getTimestamp();
        if (value > 0) {
            LOG.log('d', "skip set timestamp for method=%s", method);
            return;
        }
        long timestamp = method == EventType.Web ? event.getDomEvent().getTimestamp() : method == EventType.PayLoad ? event.getRequestResponseInfo().getTimestamp() : System.currentTimeMillis();
        event.setTimestamp(timestamp);
    }

    // Tracker's screen name first, then the event's display name, then its own screen name
    private void setScreenName(TouchEvent touchEvent) {
        // For example, with no tracked name and an empty display name, the event keeps the screen
        // name it was built with.
        touchEvent.setScreenName(screenNamer.hasScreenName() ? screenNamer.getScreenName()
                : TextUtils.isEmpty(touchEvent.getDisplayName()) ? touchEvent.getScreenName() : touchEvent.getDisplayName());
    }

    private void applyScreenName(TouchEvent touchEvent) {
        setScreenName(touchEvent);
    }

    private void applyEventSourceType(TouchEvent event, EventType type) {
        setEventSourceType(event, type);
    }

    private void dispatchEvent(EventType method, TouchEvent event) {
        dispatchEventForState(method, event);
    }

    private void sendActivityEventFor(View rootView, Class cls, String displayName,
                                      int displayId, long systemTimeStamp, boolean triggerFromTiltEvent) {
        sendActivityEvent(rootView, cls, displayName, displayId,
                systemTimeStamp, triggerFromTiltEvent);
    }

    private EventRecorder getEventRecorder() {
       return eventRecorder;
    }

    /**
     * Posting, and so asynchronous scheduling, is chosen only while no popup, dialog or floating
     * window is current; in those states the event is processed on the calling thread.
     */
    private void dispatchEventForState(EventType method, TouchEvent event) {
        boolean shouldPost = isNotPopupOrDialogState();
        queueEvent(method, event, shouldPost);
    }

    // True unless the current view is a popup, dialog or floating window
    private boolean isNotPopupOrDialogState() {
        ViewState viewState = stateTracker.getViewState();
        boolean isPopupOrDialog = viewState == ViewState.Popup ||
                viewState == ViewState.Dialog ||
                viewState == ViewState.FloatingWindow;
        return !isPopupOrDialog;
    }

    private ViewProcessor getViewProcessor() {
        return viewProcessor;
    }

    /**
     * Carries one event and its type; the constructor fills in a missing timestamp. Each entry
     * point picks a view processor handler and whether the event is recorded afterwards: custom,
     * recovery and run always post, and processDirect lets the caller decide.
     */
    public class EventWorker implements Runnable {
        public final TouchEvent event;
        public final EventType eventType;

        public EventWorker(EventType eventType, TouchEvent event) {
            this.eventType = eventType;
            this.event = event;
            EventDispatcher.setTimestamp(eventType, this.event);
        }

        public void processCustom() {
            processEvent(getViewProcessor().customHandler(), true);
        }

        public void processDirect(boolean post) {
            processEvent(getViewProcessor().directHandler(), post);
        }

        public void processRecovery() {
            processEvent(getViewProcessor().recoveryHandler(), true);
        }

        @Override
        public void run() {
            processEvent(getViewProcessor().defaultHandler(), true);
        }

        /**
         * The handler runs first, then the source type is set, then the recorder gets the event if
         * post is true. Exceptions and OutOfMemoryError are caught, so a failing handler skips
         * both the source type and recording, and the out-of-memory case goes to the error
         * reporter.
         */
        private void processEvent(EventHandler handler, boolean post) {
            try {
                getLogger().log('d', "Processing start for event %s", event.getId());
                handler.handle(eventType, event);
                applyEventSourceType(event, eventType);
                if(post) {
                    getEventRecorder().record(event);
                }
            } catch (ProcessingException e) {
                getLogger().log('e', e.getMessage());
            } catch (AbortedException e) {
                getLogger().log('e', "Aborted exception : %s", e.getMessage());
            } catch (Exception e) {
                getLogger().log('e', "Failed processing event", e);
            } catch (OutOfMemoryError error) {
                getErrorReporter(EventDispatcher.this).reportOutOfMemory(error);
            } finally {
                getLogger().log('d', "Processing end for event %s", event.getId());
            }
        }

        @Override
        public String toString() {
            return "User Event Processor Event Worker runnable";
        }

    }


    /**
     * Handles a single-pointer gesture; a repeat of the last gesture is dropped.
     * @param detector the reporting detector
     * @param target the gesture's points
     */
    @Override
    public void onGesture(Object detector, PointList target, UserAction action, View touchedView) {
        // A null target, or points equal to the last dispatched gesture, are dropped as repeats.
        if (target == null || target.equals(this.lastTouchEvent)) {
            LOG.log('w', "drop event after repeat it %s", this.lastTouchEvent);
            return;
        }
        TouchEvent touchEvent = new TouchEvent(sessionManager.getSessionId(),
                target, action, touchedView, stateTracker.getScreenName());
        setScreenName(touchEvent);
        dispatchEventForState(EventType.Touch, touchEvent);
        // Stored only after dispatch, so the next identical gesture is treated as a repeat.
        this.lastTouchEvent = target;
    }
    /***
     * Handles a two-pointer gesture; a repeat of the last gesture is dropped.
     * @param detector the reporting detector
     * @param targetA the first pointer's points
     * @param targetB the second pointer's points
     */
    @Override
    public void onTwoPointGesture(Object detector, PointList targetA, PointList targetB, UserAction action, View touchedView) {
        // Only the first pointer is compared and stored, so a two-pointer gesture counts as a
        // repeat of a single one when its first pointer matches.
        if (targetA != null && !targetA.equals(this.lastTouchEvent)) {
            TouchEvent touchEvent = new TouchEvent(sessionManager.getSessionId(),
                    targetA, targetB, action, touchedView, stateTracker.getScreenName());
            dispatchEventForState(EventType.Touch, touchEvent);
            this.lastTouchEvent = targetA;
        } else {
            LOG.log('w', "drop event after repeat it %s", this.lastTouchEvent);
        }
    }

    @Override
    public void onFragmentCreated(Class aClass) {
        // do nothing
    }

    @Override
    public void onFragmentResumed(Class aClass, Event event) {
        try {
            final Class cls = aClass;
            // Runs after 100 ms plus the render delay, which is 800 ms with the default of 700.
            // The event's own screen name wins unless it is empty, in which case the fragment
            // class name is used; the event's target class must be non-null.
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    String screenName = TextUtils.isEmpty(event.getScreenName()) ? cls.getSimpleName() : event.getScreenName();
                    TouchEvent touchEvent = new TouchEvent(
                            sessionManager.getSessionId(), event.getAction(), event.getView(),
                            event.getTargetClass().getSimpleName(), screenName,
                            screenResolver.resolveId(screenName));
                    queueEvent(EventType.Fragment, touchEvent, false);
                }
            }, TaskType.Fragment, true, 100L + screenRenderDelayMs);
        } catch (Exception e) {
            LOG.log('e', "Could not schedule task %s due to exception", e, TaskType.Fragment);
        }
    }

    @Override
    public void onMenuKey(Object detector) {
        LOG.log('d', "On Menu Key clicked");
    }

    @Override
    public void onOrientationChanged(Object detector, int orientation) {
        LOG.log('d', "On Orientation changed");
        // No tilt event is built while the app is in the background or inactive, and the tilt flag
        // stays as it was.
        if (stateTracker.isInBackground() || !stateTracker.isActive()) {
            LOG.log('d', "Detected application orientation change while application is background. not sending tilt event");
            return;
        }
        TouchEvent touchEvent = new TouchEvent(sessionManager.getSessionId(),
                orientation, stateTracker.getScreenName());
        // The flag makes the next onActivityEvent prefer the tracked screen name; onActivityEvent
        // then clears it.
        stateTracker.setTiltTriggered(true);
        dispatchEventForState(EventType.Tilt, touchEvent);
    }

    @Override
    public void onFragmentDestroyed(Class a) {
        // do nothing
    }

    @Override
    public void onFragmentPaused(Class aClass, Event event) {
        // do nothing
    }

    @Override
    public void onDetectorConnected(Object detector) {
        LOG.log('d', "connected to detector %s", detector);
    }

    @Override
    public void onActivityResumed(Object target, Activity activity) {
        LOG.log('d', "onActivityResumed");
    }

    @Override
    public void onBackKey(Object detector) {
        LOG.log('d', "On Back Key clicked");
        // Carries both the current and the previous screen names and is processed synchronously.
        TouchEvent touchEvent = new TouchEvent(sessionManager.getSessionId(),
                UserAction.Back, stateTracker.getScreenName(), stateTracker.getPreviousScreenName());
        queueEvent(EventType.Key, touchEvent, false);
    }

    @Override
    public void onActivityStarted(Object target, final Activity activity) {
        // The timestamp is taken now, before the delay, so the activity event reports when the
        // activity started, not when the task ran.
        final long timestamp = System.currentTimeMillis();
        // A blocking task delayed by screenRenderDelayMs; if scheduling fails, the activity event
        // is dropped.
        scheduleTask(TaskType.Activity, new Runnable() {
            @Override
            public void run() {
                onActivityEvent(activity, timestamp);

            }
        }, true, screenRenderDelayMs);
    }

    @Override
    public void onActivityPaused(Object target, Activity activity) {
    }

    @Override
    public void onActivityStopped(Object target, Activity activity) {

    }

    @Override
    public Collection<Integer> getAcceptingActions() {
        return Configuration.ACCEPTING_ACTIONS;
    }

    @Override
    public void onConnectivityChanged(boolean isOnline) {
        LOG.log('d', "On Connectivity changed");
        TouchEvent deviceStats = new TouchEvent(sessionManager.getSessionId(),
                MetricType.deviceStats, stateTracker.getScreenName());
        // Connectivity changes are sent as device-stats metrics tagged NetworkConnected or
        // NetworkLost, scheduled unless a popup-like view is showing.
        dispatchEventForState(isOnline? EventType.NetworkConnected : EventType.NetworkLost, deviceStats);
    }

    /**
     * When shouldPost is true the worker is scheduled asynchronously, with the recovery handler
     * run inline if scheduling fails; otherwise it runs on the calling thread.
     */
    public void queueEvent(EventType method, TouchEvent event, boolean shouldPost) {
        // The screen name and session state are set before the worker is built, so the handler
        // sees them.
        applyScreenName(event);
        event.setSessionState(stateTracker.getSessionState());
        EventWorker eventWorker = new EventWorker(method, event);
        if (shouldPost) {
            try {
                // A non-blocking Event task with no delay.
                scheduler.schedule(eventWorker, TaskType.Event, false, 0L);
            } catch (SchedulerException e) {
                getLogger().log('e', "could not start processing event %s due to exception %s",
                        event.getId(), e.getMessage());
                getLogger().log('d', "Attempting recovery for event %s", event.getId());
                // Falls back to the recovery handler on this thread, which still records the
                // event.
                eventWorker.processRecovery();
            }
            return;
        }
        // When not posting, the default handler runs here and still records the event.
        eventWorker.run();
    }

    private static Logger getLogger() {
        return LOG;
    }

    private static ErrorReporter getErrorReporter(EventDispatcher eventDispatcher) {
        return eventDispatcher.errorReporter;
    }

    @Override
    public void onActivityEvent(Activity activity, long timestamp) {
        // A null activity, or a missing root view below, drops the event.
        if(activity == null) {
            LOG.log('s', "Empty activity");
            return;
        }
        View rootView = ViewUtils.getRootView(activity.getWindow());
        if(rootView == null) {
            LOG.log('e', "Failed extracting root view from activity %s, dropping activity event", activity);
            return;
        }
        // Only activities that supply their own display name give one; otherwise null is passed
        // on, together with the id resolved from it.
        String displayName = (activity instanceof GlassboxDisplayable) ?
                ((GlassboxDisplayable)activity).displayName() :
                null;
        // The flag is read and cleared before sending, so one tilt affects only this activity
        // event.
        boolean triggerFromTiltEvent = stateTracker.isTiltTriggered();
        LOG.log('d', "Is Triggering Activity from Tilt Event: " +  triggerFromTiltEvent);
        stateTracker.setTiltTriggered(false);
        sendActivityEvent(rootView, activity.getClass(), displayName, screenResolver.resolveId(displayName), timestamp, triggerFromTiltEvent);
    }

    @Override
    public void onConfigurationChanged(Configuration event) {
        // A missing key falls back to 700 ms.
        screenRenderDelayMs = event.getValue("screenRenderTimeDelayMs", Long.valueOf(700L)).longValue();
    }
}
