/*
 * Builds the detector task for each enabled struggle type and groups the tasks by the trigger type
 * that feeds them. Dead-click and zoom tasks judge a single event by its gesture and view.
 * Rage-click and too-many-tilts tasks extend ThresholdTask over the EventBuffer deque of their
 * trigger, so they decide from buffered history and can drop stale events from it.
 * StruggleProcessor fetches the tasks for an event's trigger through getTasks and runs the first
 * that accepts.
 */
package com.soltefen.mobile.struggle;

import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.soltefen.mobile.events.UserAction;
import com.soltefen.mobile.events.processing.Struggle;
import com.soltefen.mobile.events.user.TouchEvent;
import com.soltefen.mobile.events.user.EventType;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.view.ViewUtils;

import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

public class TriggerTaskMap {

    public static final Logger LOG = LogFactory.getLogger(StruggleProcessor.class);
    /**
     * Each LinkedHashSet keeps insertion order, which is the order of Struggle.Type.values(); that
     * order decides which task wins in StruggleProcessor.
     */
    public final Map<EventType, Collection<StruggleProcessor.StruggleTask>> tasksByTrigger;
    public final EventBuffer eventBuffer;
    /**
     * Number of parent levels searched for a click listener before a tap counts as dead.
     */
    public static final int MAX_ANCESTOR_DEPTH = 5;

    /**
     * The buffer must be built from the same configs, so that each threshold task gets a deque
     * from getQueue for its trigger rather than null.
     */
    public TriggerTaskMap(Map<Struggle.Type, StruggleConfig.TypeConfig> configs, EventBuffer eventBuffer) {
        tasksByTrigger = new HashMap<>();
        this.eventBuffer = eventBuffer;
        // create the relation between the struggle type and the trigger event
        Map<Struggle.Type, EventType> triggerMap = StruggleProcessor.createTriggerMap();

        for (Struggle.Type type: Struggle.Type.values()) {
            StruggleConfig.TypeConfig typeConfig = configs.get(type);
            // configs needs an entry for every Struggle.Type, since isEnabled is called on each
            // value returned from get.
            if (typeConfig.isEnabled()) {
                EventType trigger = triggerMap.get(type);
                // init the task set per trigger
                if (!tasksByTrigger.containsKey(trigger)) {
                    tasksByTrigger.put(trigger, new LinkedHashSet<StruggleProcessor.StruggleTask>());
                }
                StruggleProcessor.StruggleTask task = createTask(configs, type);
                tasksByTrigger.get(triggerMap.get(type)).add(task);
            }

        }
    }

    public static Logger getLogger() {
        return LOG;
    }

    /**
     * Each listed type gets its own factory; any other type logs an error, and null is returned.
     */
    private StruggleProcessor.StruggleTask createTask(final Map<Struggle.Type, StruggleConfig.TypeConfig> configs, Struggle.Type type) {
        StruggleProcessor.StruggleTask task;
        switch (type) {
            case RAGE_CLICK:
                task = createRageClickTask(configs);
                break;
            case DEAD_CLICK:
                task = createDeadClickTask();
                break;
            case TOO_MANY_TILTS:
                task = createTooManyTiltsTask(configs);
                break;
            case ZOOM:
                task = createZoomTask(configs);
                break;
            default:
                task = null;
                LOG.log('e', "StruggleType not cover %s", type.name());
        }
        return task;
    }

    private StruggleProcessor.StruggleTask createDeadClickTask() {
        return new StruggleProcessor.StruggleTask() {

            @Override
            public EventType getTriggerType() {
                return EventType.Touch;
            }

            // Climbs at most five parents and stops early at the root. For example, a button whose
            // listener sits on a container three levels up returns true, while a listener six
            // levels up is never seen.
            private boolean hasClickListenerInAncestors(View v) {
                View view = v;
                for (int i = 0; i < MAX_ANCESTOR_DEPTH; i++) {
                    view = ViewUtils.getParent(view);
                    if (null == view) break;
                    if (view.hasOnClickListeners()) {
                        return true;
                    }
                }
                return false;
            }

            private boolean isTapOrLongPress(UserAction action) {
                return UserAction.Tap == action || UserAction.LongPress == action;
            }

            // CompoundButton subclasses Button, so checkboxes and switches are excluded;
            // ImageButton is not a Button subclass, so it is listed separately.
            private boolean shouldHaveClickListener(View view) {
                // buttons (other than compound buttons), radio groups and image buttons are expected to have a click listener
                boolean res = (null != view) && 
                        ((view instanceof Button && !(view instanceof CompoundButton)) 
                        || view instanceof RadioGroup
                        || view instanceof ImageButton);
                LOG.log('d', "shouldHaveClickListener %s", res);
                return res;
            }

            // A dead click is decided from one event, so the struggle is flagged true with a null
            // count.
            @Override
            public void run(TouchEvent eventInfo) {
                LOG.log('d', "DeadClick action %s", Struggle.Type.DEAD_CLICK);
                // add deadClick struggle to eventInfo
                eventInfo.setStruggle(new Struggle(Struggle.Type.DEAD_CLICK, true, null));
            }

            @Override
            public boolean accept(TouchEvent eventInfo) {
                // The conditions short-circuit left to right, so the null check guards the view
                // calls after it. For example, a tap on a plain Button with no listener on itself
                // or on any of five ancestors is accepted.
                boolean res = isTapOrLongPress(eventInfo.getUserAction()) &&
                        (null != eventInfo.getView()) &&
                        shouldHaveClickListener(eventInfo.getView()) &&
                        !eventInfo.getView().hasOnClickListeners() &&
                        !hasClickListenerInAncestors(eventInfo.getView());
                LOG.log('d', "DeadClick accept %s", res);
                return res;
            }

            @Override
            public String toString() {
                return "deadClick";
            }
        };
    }

    /**
     * Reads the Tilt deque and takes threshold and interval from the TOO_MANY_TILTS config; accept
     * is inherited from ThresholdTask.
     */
    private StruggleProcessor.StruggleTask createTooManyTiltsTask(final Map<Struggle.Type, StruggleConfig.TypeConfig> configs) {
        return new ThresholdTask(eventBuffer.getQueue(EventType.Tilt),
                configs.get(Struggle.Type.TOO_MANY_TILTS).getThreshold(),
                configs.get(Struggle.Type.TOO_MANY_TILTS).getInterval()) {
            @Override
            public EventType getTriggerType() {
                return EventType.Tilt;
            }

            @Override
            public void run(TouchEvent eventInfo) {
                LOG.log('d', "Tilt action %s", Struggle.Type.TOO_MANY_TILTS);
                // Whether the threshold is met and the event count come from ThresholdTask's state
                // at the moment run is called.
                eventInfo.setStruggle(new Struggle(Struggle.Type.TOO_MANY_TILTS, isThresholdMet(), getEventCount()));
            }

            // Returning true unconditionally means tilts are never filtered by position.
            @Override
            public boolean isClustered() {
                return true;
            }

            @Override
            public String toString() {
                return "tooManyTilts" + TriggerTaskMap.class.getSimpleName();
            }

        };
    }

    private StruggleProcessor.StruggleTask createZoomTask(final Map<Struggle.Type, StruggleConfig.TypeConfig> configs) {
        return new StruggleProcessor.StruggleTask() {
            @Override
            public EventType getTriggerType() {
                return EventType.Touch;
            }

            // A null view or any non-ImageView fails the instanceof test, so only ImageViews whose
            // scale type is not MATRIX can produce a zoom struggle.
            private boolean isScalableImage(View view) {
                // images scaled by a matrix are excluded.
                return (view instanceof ImageView) &&
                        (ImageView.ScaleType.MATRIX != ((ImageView) view).getScaleType());
            }

            private boolean isZoomGesture(UserAction action) {
                return UserAction.ZoomIn == action || UserAction.ZoomOut == action;
            }

            // Like dead click, zoom is decided from one event, so the struggle is flagged true
            // with a null count.
            @Override
            public void run(TouchEvent eventInfo) {
                LOG.log('d', "ZOOM action %s", Struggle.Type.ZOOM);
                // add zoomStruggle to event info
                eventInfo.setStruggle(new Struggle(Struggle.Type.ZOOM, true, null));
            }

            @Override
            public boolean accept(TouchEvent eventInfo) {
                boolean res = isZoomGesture(eventInfo.getUserAction()) &&
                        isScalableImage(eventInfo.getView());
                LOG.log('d', "zoom accept %s", res);
                return res;
            }

            @Override
            public String toString() {
                return "zoom";
            }
        };
    }

    
    /**
     * Uses the Touch deque, which it shares with every other Touch-triggered task through
     * EventBuffer.
     */
    private StruggleProcessor.StruggleTask createRageClickTask(final Map<Struggle.Type, StruggleConfig.TypeConfig> configs) {
        return new ThresholdTask(eventBuffer.getQueue(EventType.Touch),
                configs.get(Struggle.Type.RAGE_CLICK).getThreshold(),
                configs.get(Struggle.Type.RAGE_CLICK).getInterval()) {

            private boolean isEligibleView(View view) {
                return null != view && !(view instanceof WebView);
            }

            private boolean isTapOrLongPress(UserAction action) {
                return UserAction.Tap == action || UserAction.LongPress == action;
            }

            @Override
            public EventType getTriggerType() {
                return EventType.Touch;
            }

            @Override
            public void run(TouchEvent eventInfo) {
                // add rage click struggle action to the eventInfo.
                eventInfo.setStruggle(new Struggle(Struggle.Type.RAGE_CLICK, isThresholdMet(), getEventCount()));
            }

            @Override
            public boolean accept(TouchEvent eventInfo) {
                // Only taps or long presses on a non-null, non-WebView view reach the
                // ThresholdTask check.
                if (isEligibleView(eventInfo.getView()) && isTapOrLongPress(eventInfo.getUserAction())) {
                    return super.accept(eventInfo);
                }
                return false;
            }

            @Override
            public void pruneEvents() {
                super.pruneEvents();
                Deque<TimedEvent> events = getEvents();
                if (!events.isEmpty()) {
                    Iterator<TimedEvent> iter = events.iterator();
                    while (iter.hasNext()) {
                        TimedEvent event = iter.next();
                        if (event.getView() == null || event.getView().getVisibility() != View.VISIBLE) {
                            LOG.log('d', "removeInvalidEvents - view not visible ");
                            // remove the event whose view is missing or not visible
                            iter.remove();
                        }
                    }
                }
            }

            // getLast throws NoSuchElementException on an empty deque, so this needs at least one
            // event. Negative insets grow the rect, and the int casts truncate. For example, last
            // bounds (200,300)-(300,340) with tolerance 10 give 0.1, inset(-10,-4) and
            // (190,296)-(310,344); an event at (195,298)-(295,338) fits, while one at
            // (180,300)-(280,340) does not.
            @Override
            public boolean isClustered() {
                Deque<TimedEvent> events = getEvents();
                Rect bounds = events.getLast().getBounds();
                // inflate the rect by the tolerance percentage of its width and height
                double tolerance = configs.get(Struggle.Type.RAGE_CLICK).getTolerancePercent() * 0.01;
                // the events are clustered when the bounds of every buffered event
                // are inside the inflated bounds of the last event.
                bounds.inset((int) (bounds.width() * tolerance) * -1, (int) (tolerance * bounds.height()) * -1);

                boolean isClustered = true;

                // The last event itself is included and always fits its own inflated bounds; the
                // loop stops at the first event outside them.
                for (TimedEvent event : events) {
                    isClustered = bounds.contains(event.getBounds());
                    if (!isClustered) {
                        break;
                    }
                }

                return isClustered;
            }

            @Override
            public String toString() {
                // Appends ThresholdTask's own string to the name.
                return "rageClick" + super.toString();
            }
        };
    }

    /**
     * Returns null for a trigger with no enabled types, which StruggleProcessor checks before
     * iterating.
     */
    public Collection<StruggleProcessor.StruggleTask> getTasks(EventType trigger) {
        if (tasksByTrigger.containsKey(trigger)){
            return tasksByTrigger.get(trigger);
        }
        return null;
    }
}
