/*
 * Keeps one deque of timed events per trigger type. A deque is created only for the triggers that
 * enabled struggle types map to through StruggleProcessor.createTriggerMap. addEvent appends an
 * event to its trigger's deque, if there is one, and then empties the deques of related triggers,
 * so an Activity or Dialog event wipes the Touch history. getQueue hands out the same deque
 * instances to the threshold tasks built in TriggerTaskMap.
 */
package com.soltefen.mobile.struggle;

import com.soltefen.mobile.events.processing.Struggle;
import com.soltefen.mobile.events.user.TouchEvent;
import com.soltefen.mobile.events.user.EventType;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EventBuffer {

    /**
     * Holds keys only for triggers of enabled types; struggle types that share a trigger, such as
     * the three mapped to Touch, share one deque.
     */
    public final Map<EventType, Deque<ThresholdTask.TimedEvent>> queues;
    public static final Logger LOG = LogFactory.getLogger(StruggleProcessor.class);
    public static final Map<EventType, List<EventType>> RELATED_TRIGGERS;

    static {
        RELATED_TRIGGERS = buildRelatedTriggers();
    }

    /**
     * Only Activity and Dialog have entries, so any other trigger, Touch included, clears nothing
     * when it arrives.
     */
    public static Map<EventType, List<EventType>> buildRelatedTriggers() {
        // when a trigger of type 'x' is invoked, all deque's of types
        // related to the 'x' should be cleared.
        Map<EventType, List<EventType>> result = new HashMap<>();
        result.put(EventType.Activity, Collections.<EventType>singletonList(EventType.Touch));
        result.put(EventType.Dialog, Collections.<EventType>singletonList(EventType.Touch));
        return result;
    }

    /**
     * Types absent from configs or disabled are skipped, and an enabled type with no trigger
     * throws NullPointerException. For example, enabling only RAGE_CLICK and ZOOM yields a single
     * Touch deque, and enabling only TOO_MANY_TILTS yields only a Tilt deque.
     */
    public EventBuffer(Map<Struggle.Type, StruggleConfig.TypeConfig> configs)  {
        queues = new HashMap<>();
        // create the relation between the struggle type and the trigger event
        Map<Struggle.Type, EventType> triggerMap = StruggleProcessor.createTriggerMap();
        for (Struggle.Type type: Struggle.Type.values()) {
            StruggleConfig.TypeConfig typeConfig = configs.get(type);
            if (typeConfig != null && typeConfig.isEnabled()) {
                EventType trigger = triggerMap.get(type);
                if (trigger == null)  {
                    final String msg = String.format("No trigger mthod for type %s", type);
                    throw new NullPointerException(msg);
                }
                // init the queue per trigger
                if (!queues.containsKey(trigger)) {
                    queues.put(trigger, new LinkedList<ThresholdTask.TimedEvent>());
                }
            }

        }
    }

    
    /**
     * Returns null when no enabled type uses the trigger, so callers must check before use.
     */
    public Deque<ThresholdTask.TimedEvent> getQueue(EventType trigger) {
        if (queues.containsKey(trigger)){
            return queues.get(trigger);
        }
        return null;
    }

    /**
     * An event whose trigger has no deque is dropped, but it still clears its related deques; for
     * example, an Activity event appends nothing and empties the Touch deque.
     */
    public void addEvent(TouchEvent eventInfo, EventType type) {
        Deque<ThresholdTask.TimedEvent> deque = getQueue(type);
        if (deque != null) {
            // push the event to the list
            ThresholdTask.TimedEvent thresholdEvent = new ThresholdTask.TimedEvent(eventInfo);
            // Deque.add appends at the tail, so the newest event is always last.
            deque.add(thresholdEvent);
            LOG.log('d', "event added %s for trigger %s", thresholdEvent, type);
        }
        // clear other deques if necessary
        List<EventType> related = RELATED_TRIGGERS.get(type);
        if (related == null) {
            return;
        }
        for (EventType inst: related) {
            if (getQueue(inst) != null) {
                getQueue(inst).clear();
            }
        }
    }
}
