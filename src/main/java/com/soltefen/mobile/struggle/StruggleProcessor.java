/*
 * Detects struggles in the event chain. Each incoming event is first recorded in the EventBuffer,
 * then the tasks that TriggerTaskMap holds for its trigger type are asked in turn to accept it,
 * and the first that accepts attaches a Struggle to the event. The buffer and the task map are
 * built together from the remote configuration in the constructor and rebuilt in updateConfig,
 * which replaces both and drops every buffered event. process always returns Processed, so this
 * processor never stops the chain.
 */
package com.soltefen.mobile.struggle;

import com.soltefen.mobile.configuration.remote.ConfigurationListener;
import com.soltefen.mobile.configuration.remote.ConfigurationRepository;
import com.soltefen.mobile.configuration.remote.RemoteConfiguration;
import com.soltefen.mobile.events.processing.Struggle;
import com.soltefen.mobile.events.user.TouchEvent;
import com.soltefen.mobile.events.user.EventType;
import com.soltefen.mobile.exceptions.ProcessingException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.services.ServiceRegistry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The struggle logic is split into 2 modules, one to take care of the buffering and one to perform the actions.
 */
public class StruggleProcessor extends BaseProcessor implements ConfigurationListener {

    public static final Logger LOG = LogFactory.getLogger(StruggleProcessor.class);

    public TriggerTaskMap taskMap;
    public EventBuffer eventBuffer;

    public StruggleProcessor(ServiceRegistry context) {
        super(context);
        // init tasks based on remote configuration
        StruggleConfig configWrapper = new StruggleConfig(ConfigurationRepository.getConfiguration());
        Map<Struggle.Type, StruggleConfig.TypeConfig> configs = configWrapper.getTypeConfigs();
        initTasks(configs);
    }

    private void initTasks(Map<Struggle.Type, StruggleConfig.TypeConfig> configs) {
        // The buffer must exist first because TriggerTaskMap takes its deques from it through
        // getQueue while it is being built.
        eventBuffer = new EventBuffer(configs);
        taskMap = new TriggerTaskMap(configs, eventBuffer);
    }


    /**
     * Returns a fresh map on each call; EventBuffer and TriggerTaskMap both use it, so a type
     * missing here has no buffer or task set. RAGE_CLICK, DEAD_CLICK and ZOOM share Touch and
     * therefore one deque.
     */
    public static Map<Struggle.Type, EventType> createTriggerMap() {
        Map<Struggle.Type, EventType> triggerMap = new HashMap<>();
        triggerMap.put(Struggle.Type.RAGE_CLICK, EventType.Touch);
        triggerMap.put(Struggle.Type.DEAD_CLICK, EventType.Touch);
        triggerMap.put(Struggle.Type.ZOOM, EventType.Touch);
        triggerMap.put(Struggle.Type.TOO_MANY_TILTS, EventType.Tilt);
        return triggerMap;
    }

    @Override
    public ProcessResult process(TouchEvent eventInfo, EventType triggerMethod) throws ProcessingException {
        // An event that already carries a struggle is neither buffered nor tested again, so the
        // struggle set earlier is kept.
        if (eventInfo.getStruggle() != null) {
            LOG.log('d', "Struggle already set for eventInfo %s. ignoring", eventInfo);
            return ProcessResult.Processed;
        }

        LOG.log('d', "triggerMethod %s", triggerMethod);
        // Debug events skip buffering as well as the tasks.
        if (EventType.Debug == triggerMethod) {
            return ProcessResult.Processed;
        }
        // Buffering comes before the tasks run, so threshold tasks that read the shared deque
        // already see the current event.
        eventBuffer.addEvent(eventInfo, triggerMethod);
        Collection<StruggleTask> tasks = taskMap.getTasks(triggerMethod);
        if (tasks == null || tasks.isEmpty()) {
            return ProcessResult.Processed;
        }
        // Tasks are tried in the order of Struggle.Type.values(), kept by the LinkedHashSet, and
        // the break means that at most one task runs per event, so a later task is not tried once
        // an earlier one accepts.
        for (StruggleTask task : tasks) {
            if (task.accept(eventInfo)) {
                LOG.log('d', "task accept %s", triggerMethod);
                task.run(eventInfo);
                break;
            }
        }
        return ProcessResult.Processed;
    }

    @Override
    public void updateConfig(RemoteConfiguration wrapper) {
        // Rebuilding replaces both objects, so all history gathered under the old configuration is
        // lost.
        initTasks(new StruggleConfig(wrapper).getTypeConfigs());
    }

    @Override
    public Collection<Integer> getEventTypes() {
        return RemoteConfiguration.EVENT_TYPES;
    }

    /**
     * process calls run only after accept returns true for the same event; run is expected to set
     * the event's struggle.
     */
    public interface StruggleTask {

        EventType getTriggerType();

        void run(TouchEvent eventInfo);

        boolean accept(TouchEvent eventInfo);
    }

    public EventBuffer getEventBuffer() {
        return eventBuffer;
    }
}
