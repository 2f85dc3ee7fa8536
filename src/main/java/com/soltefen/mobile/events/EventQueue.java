/*
 * Buffers recorded touch events in memory, hands them out in batches for upload, and moves
 * overflow to a store that subclasses define. addEvent only appends to the info queue; infos
 * become events through buildEvent during the drains in addEvent, getAllEvents and
 * persistPendingInfos. Each dispatch has two steps: nextEventsBulk or nextPayload drains a batch
 * into currentCache, and onDispatchResult must follow to clear it, requeue the unsent tail after a
 * bulk failure, and reload stored events when there is room. Shared queue state changes under
 * queueLock, taken with a 5 second tryLock; if the wait times out, the operation is skipped.
 * flushEvents uploads memory plus stored events on the executor.
 */
package com.soltefen.mobile.events;

import android.util.Pair;

import com.soltefen.mobile.Glassbox;
import com.soltefen.mobile.errors.TaskSubmissionException;
import com.soltefen.mobile.events.model.BatchEvent;
import com.soltefen.mobile.events.model.BoundedEventQueue;
import com.soltefen.mobile.events.model.InfoQueue;
import com.soltefen.mobile.events.model.QueuedEvent;
import com.soltefen.mobile.events.model.SizedEvent;
import com.soltefen.mobile.events.model.Sizer;
import com.soltefen.mobile.events.model.SizerFactory;
import com.soltefen.mobile.events.user.TouchEvent;
import com.soltefen.mobile.exceptions.GlassboxRecordingException;
import com.soltefen.mobile.lifecycle.AppStateMonitor;
import com.soltefen.mobile.lightmode.LightModeSwitcher;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.monitor.PerformanceMonitor;
import com.soltefen.mobile.tasks.DefaultThreadChecker;
import com.soltefen.mobile.tasks.TaskExecutor;
import com.soltefen.mobile.tasks.threads.ThreadChecker;
import com.soltefen.mobile.util.CollectionHelper;
import com.soltefen.mobile.work.SoltefenService;
import com.soltefen.mobile.work.Uploader;
import com.soltefen.mobile.work.WorkRequest;
import com.soltefen.mobile.work.config.Configuration;
import com.soltefen.mobile.work.config.UploadPolicy;
import com.soltefen.mobile.work.result.WorkResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Abstract base for a single event type; subclasses supply storage, payload building and event
 * construction.
 */
@SuppressWarnings("PMD.NPathComplexity")
public abstract class EventQueue<Event extends QueuedEvent> implements EventDispatcher {

    public static final String MAX_STORE_ACTION_SIZE_KEY = "maxStoreActionSizeKB";

    /**
     * Every tryLock in this class waits this many units of lockTimeUnit before giving up.
     */
    public static final int LOCK_TIMEOUT_SECONDS = 5;
    /**
     * The three dispatchState values; only STATE_BULK_DISPATCH changes how onDispatchResult
     * handles a failure.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_BULK_DISPATCH = 1;
    public static final int STATE_PAYLOAD_DISPATCH = 2;
    /**
     * Upper bound passed to loadEvents when onDispatchResult refills the queue from storage.
     */
    public static final int BATCH_LIMIT = 15;

    public static final Logger LOG = LogFactory.getLogger(EventQueue.class);
    public static final int DEFAULT_STORE_ACTION_SIZE_KB = 200;

    public static final String EVENTS_BATCH_SIZE_LIMIT_KEY = "eventsBatchSizeLimitBytes";
    public static final String MAX_DATA_SIZE_KB_KEY = "maxDataSizeKBInEventsQueue";
    public final SoltefenService storage;
    public final BoundedEventQueue<Event> eventsQueue;
    public final PerformanceMonitor networkMonitor;
    public final InfoQueue infoQueue;
    public final UploadPolicy uploadPolicy;
    public final AppStateMonitor appStateMonitor;
    public final TaskExecutor executor;
    public TimeUnit lockTimeUnit = TimeUnit.SECONDS;
    /**
     * The batch handed out and still awaiting onDispatchResult; while it is non-empty, new batches
     * are refused.
     */
    public volatile List<Event> currentCache;
    public Uploader.Config uploadConfig;

    /**
     * Sizer that bounds each dispatch drain and each background spill to storage.
     */
    public Sizer<Event> batchSizer;
    public Lock queueLock;
    public ThreadChecker threadUtil;

    /**
     * Byte limit for the info and event queues combined; applyConfig replaces it with the
     * configured KB value times 1000.
     */
    public int maxQueueSize = 1536000;           // Holds the value of the limit of the queue size
    /**
     * 204800 equals DEFAULT_STORE_ACTION_SIZE_KB times 1024, the same value applyConfig computes
     * when the key is absent.
     */
    public int maxStoreActionSize = 204800;      // Holds the value of the limit of the store action.

    /**
     * Measures a batch by its element count rather than by bytes; getAllEvents polls with it.
     */
    public Sizer<Event> sizeCalculator = new Sizer<Event>() {
        @Override
        public int measure(Collection<Event> toDispatch) {
            return toDispatch.size();
        }
    };

    /**
     * Built from the initial maxStoreActionSize; changing that field alone does not rebuild it,
     * which is why applyConfig reassigns both.
     */
    public Sizer<Event> storeSizer = SizerFactory.forByteLimit(maxStoreActionSize); // Default store action size limit

    /**
     * Scratch list reused by every info drain and cleared after each one; callers in this class
     * touch it while holding queueLock.
     */
    public final List<TouchEvent> pendingInfos = new ArrayList<>();
    public final LightModeSwitcher lightModeSwitcher;
    /**
     * When false, overflow is discarded instead of being handed to storeEvents.
     */
    public Boolean diskBackupEnabled = Boolean.TRUE;
    /**
     * Makes the light mode check run once, on the first successful dispatch that reports a
     * positive elapsed time.
     */
    public boolean lightModePending = true;


    public int dispatchState = STATE_IDLE;

    public EventQueue(AppStateMonitor appStateMonitor,
               BoundedEventQueue<Event> eventsQueue,
               UploadPolicy uploadPolicy,
               InfoQueue infoQueue,
               SoltefenService storage,
               TaskExecutor executor,
               Uploader.Config uploadConfig,
               PerformanceMonitor networkMonitor, LightModeSwitcher lightModeSwitcher) {
        // Delegates with a fresh ReentrantLock and the default thread checker.
        this(appStateMonitor, eventsQueue, uploadPolicy, infoQueue, new ReentrantLock(), new DefaultThreadChecker(), storage, executor, uploadConfig, networkMonitor,lightModeSwitcher);
    }

    public EventQueue(AppStateMonitor appStateMonitor,
               BoundedEventQueue<Event> eventsQueue,
               UploadPolicy uploadPolicy,
               InfoQueue infoQueue,
               Lock queueLock,
               ThreadChecker threadUtil,
               SoltefenService storage,
               TaskExecutor executor,
               Uploader.Config uploadConfig,
               PerformanceMonitor networkMonitor, LightModeSwitcher lightModeSwitcher) {
        this.eventsQueue = eventsQueue;
        this.uploadPolicy = uploadPolicy;
        this.infoQueue = infoQueue;
        this.appStateMonitor = appStateMonitor;
        this.queueLock = queueLock;
        this.threadUtil = threadUtil;
        this.storage = storage;
        this.executor = executor;
        this.uploadConfig = uploadConfig;
        this.currentCache = new ArrayList<>();
        this.networkMonitor = networkMonitor;
        this.lightModeSwitcher = lightModeSwitcher;
        // Same byte limit that applyConfig falls back to when the batch size key is absent.
        this.batchSizer = SizerFactory.forByteLimit(424288);
    }

    /**
     * Returns the in-memory events followed by every stored event for id, or null if the lock is
     * not obtained in time or any step throws.
     */
    private List<Event> getAllEvents(String id) {
        boolean locked = false;
        List<Event> allEvents = new ArrayList<>();
        try {
            locked = queueLock.tryLock(LOCK_TIMEOUT_SECONDS, lockTimeUnit);
            if (locked) {
                // Pending infos are converted first so that touches added just before the flush
                // are included.
                infoQueue.drainTo(pendingInfos);
                submitInfosToQueue(pendingInfos);
                pendingInfos.clear();
                allEvents.addAll(eventsQueue.poll(sizeCalculator));
                // Integer.MAX_VALUE asks loadEvents for every stored event for this id; a null
                // result is tolerated.
                Collection<Event> dbEvents = loadEvents(id, Integer.MAX_VALUE);
                if (dbEvents != null) {
                    allEvents.addAll(dbEvents);
                }
                return allEvents;
            }
            return null;
        } catch (Exception e){
            LOG.log('w', "failed acquiring for method getAllEvents - queue exceed max size, operation skipped");
            // events already polled go back into the queue
            submitEvents(allEvents);
            return null;
        } finally {
            if (locked) {
                queueLock.unlock();
            }
        }
    }

    public void setMaxQueueSize(int aMaxQueueSize) {
        maxQueueSize = aMaxQueueSize;
    }

    @Override
    public void applyConfig(Configuration config) {
        diskBackupEnabled = config.get("diskBackup", Boolean.TRUE);
        maxQueueSize = config.get(MAX_DATA_SIZE_KB_KEY, 1500) * 1000;
        maxStoreActionSize = config.get(MAX_STORE_ACTION_SIZE_KEY, DEFAULT_STORE_ACTION_SIZE_KB) * 1024;
        batchSizer = SizerFactory.forByteLimit(
                config.contains(EVENTS_BATCH_SIZE_LIMIT_KEY) ?
                        config.get(EVENTS_BATCH_SIZE_LIMIT_KEY, 424288) : 424288);
        storeSizer = SizerFactory.forByteLimit(maxStoreActionSize);
    }

    @Override
    public void addEvent(TouchEvent info) {
        networkMonitor.onSnapshot(info.getSnapshot());
        TouchEvent.prepare(info);
        infoQueue.add(info);
        if(calculateQueueSize() > maxQueueSize) {
            boolean locked = false;
            try {
                locked = queueLock.tryLock(LOCK_TIMEOUT_SECONDS, lockTimeUnit);
                if(locked) {
                    infoQueue.drainTo(pendingInfos);
                    submitInfosToQueue(pendingInfos);
                    pendingInfos.clear();
                } else {
                    // If the lock is busy, the spill is skipped and the overflow stays until a
                    // later call.
                    return;
                }
            } catch (InterruptedException e) {
                LOG.log('w', "failed acquiring for method addEvent - queue exceed max size, operation skipped");
            }finally {
                if(locked) {
                    queueLock.unlock();
                }
            }

            // After conversion, only the events queue is compared; if it is under the limit,
            // nothing is spilled.
            if (eventsQueue.getSizeInBytes() < maxQueueSize){
                LOG.log('i', "events queue size is back to %d permitted size after sync operation no need to perform data backup at this point", eventsQueue.size());
                // no need to perform any back up as we returned below the limit
                return;
            }

            checkQueueNotExceedMaxSize(storeSizer);
        }
    }

    /**
     * For example, 1400000 event bytes plus 150000 info bytes give 1550000, which exceeds the
     * default 1536000.
     */
    private int calculateQueueSize(){
        int eventsQueueSizeBytes = eventsQueue.getSizeInBytes();
        int infoQueueSizeBytes = infoQueue.getSizeInBytes();

        return eventsQueueSizeBytes + infoQueueSizeBytes;
    }

    @Override
    public void flushEvents(final String id, final Glassbox.ActionCallback callback) {
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<Event> allEvents = getAllEvents(id);
                        if(allEvents == null){
                            callback.onFailure(new GlassboxRecordingException("Processing other events.."));
                            return;
                        }
                        if(allEvents.isEmpty()) {
                            callback.onSuccess();
                            return;
                        }
                        logFlushEvents(allEvents);

                        WorkRequest work = new WorkRequest(((isEncryptionEnabled()) ? 5 : 0), allEvents);
                        WorkResult res;
                        try {
                            res = storage.performWork(work, uploadConfig, batchSizer);
                        } catch (Exception e) {
                            // The drained events go back into the queue before the failure is reported.
                            submitEvents(allEvents);
                            // Rethrown so the outer catch reports it through callback.onFailure.
                            throw e;
                        }
                        if (!res.isSuccessful()) {
                            LOG.log('e', "Flush event failed, about to resubmit events to queue");
                            submitEvents(allEvents);
                            final int updateEventsQueueSize = eventsQueue.getSizeInBytes();
                            // Requeuing can push the queue past its limit, so a store action's
                            // worth is spilled in that case.
                            if (updateEventsQueueSize > maxQueueSize) {
                                LOG.log('w', "After failed flush events events queue size is %d which is greater then %d. about to handle queue size capacity restrictions",
                                        updateEventsQueueSize,
                                        maxQueueSize);
                                checkQueueNotExceedMaxSize(storeSizer);
                            }
                        }
                        if (res.isSuccessful()) {
                            callback.onSuccess();
                        } else{
                            callback.onFailure(new GlassboxRecordingException(res.getErrorMessage()));
                        }
                    } catch (Exception e) {
                        callback.onFailure(e);
                    }
                }
            }, TaskExecutor.TaskType.FlushEvents,false,0L);
        } catch (TaskSubmissionException e){
            callback.onFailure(e);
        }
    }

    /**
     * Builds the debug summary only when debug logging is on; only BatchEvent entries add to the
     * aggregated counters.
     */
    private void logFlushEvents(List<Event> allEvents) {
        if (LOG.isDebugEnabled()) {
            int eventsBatchedNum = 0;
            int singularEventNum = 0;
            int encryptedEventsNum = 0;
            int bytesTotal = 0;
            for (SizedEvent event : allEvents) {
                bytesTotal += event.getSizeInBytes();
                if (event instanceof BatchEvent) {
                    BatchEvent batchEvent = (BatchEvent) event;
                    if (batchEvent.isEncrypted()) {
                        encryptedEventsNum++;
                    }
                    int aggregatedEvents = batchEvent.getAggregatedCount();
                    // For example, batches aggregating 3 and 0 plus one plain event give
                    // preBatchEventsNum 3 + 1 = 4, batchedEvents 1, and singularEvents 3 - 1 = 2.
                    if (aggregatedEvents > 0) {
                        eventsBatchedNum++;
                        singularEventNum += aggregatedEvents;
                    } else {
                        singularEventNum++;
                    }
                }
            }
            // bytesTotal/1000 is integer division, so 2500 bytes print as 2 Kb.
            LOG.log('d', "FLUSH_EVENTS" + " " + "events total num: " + allEvents.size() + ", " + "size: " + bytesTotal/1000 + " Kb, " + "preBatchEventsNum: " + singularEventNum + ", "
                    + "batchedEvents: " + eventsBatchedNum + ", " + "singularEvents: " + (allEvents.size() - eventsBatchedNum) + ", " + "encryptedEvents: " + encryptedEventsNum);
        }
    }

    /**
     * scheduleSubmit is true when the events queue was non-empty before onApplicationTerminate
     * polled it.
     */
    public abstract void flushCrashEvents(List<Event> allEvents, TouchEvent lastCrashEvent, boolean scheduleSubmit);

    @Override
    public void onDispatchResult(boolean succeeded, int requestSize, int elapsedTimeMillis) {
        boolean locked = false;
        try {
            locked = queueLock.tryLock(LOCK_TIMEOUT_SECONDS, lockTimeUnit);
            if (locked) {
                if(currentCache.size() == 0){
                    LOG.log('w',"updateResultForDispatch for this time isn't expected as currentCache is null");
                    return;
                }
                int cacheSize = currentCache.size();
                if (succeeded) {
                    networkMonitor.accumulateNetworkPerMs(elapsedTimeMillis);
                    if(lightModePending && elapsedTimeMillis > 0){
                        lightModePending = false;
                        if(!networkMonitor.checkDeviceState()){
                            LOG.log('d', "switch into light mode");
                            lightModeSwitcher.switchToLightMode();
                        }
                    }
                    // Refills only while one more store action fits: with defaults, 1536000 -
                    // 204800 = 1331200 bytes, loading at most BATCH_LIMIT events.
                    if(calculateQueueSize() < maxQueueSize  - maxStoreActionSize)
                    {
                        Collection<Event> dbEvents = loadEvents(getStoreKey(), BATCH_LIMIT);
                        if (!CollectionHelper.isEmpty(dbEvents)) {
                            submitEvents(dbEvents);
                        }
                    }
                }
                if (!succeeded && STATE_BULK_DISPATCH == dispatchState) {
                    LOG.log('w', "only %d events out of %d where handled successfully, marking events as failures", requestSize, cacheSize);
                    // requestSize counts the handled events; for a cache of 10 and requestSize 4,
                    // the six events at indices 4 to 9 go back into the queue.
                    if(!eventsQueue.addAll(currentCache.subList(requestSize, cacheSize))) {
                        LOG.log('w', "Failed setting event as failures");
                    }
                    // While the app is in the background, a batchSizer-sized chunk is polled and
                    // passed on for storage.
                    if(diskBackupEnabled && AppStateMonitor.State.Background == appStateMonitor.getState()){
                        LOG.log('d', "Application is on background, this is a good time to save events to database");
                        List<Event> toDb = eventsQueue.poll(batchSizer);
                        // computeSize receives storeEvents' result when encryption is enabled,
                        // otherwise the polled list itself.
                        computeSize(isEncryptionEnabled() ? storeEvents(toDb) : toDb);
                    }
                }
            }
        } catch (InterruptedException e) {
            LOG.log('w',"failed acquiring for method updateResultForDispatch, operation skipped, currentCache will be cleaned");
        } finally {
            // Cleared even when the lock was not obtained, so the next nextEventsBulk or
            // nextPayload is not refused because of this batch.
            currentCache.clear();
            if (succeeded){
                resetDispatchState();
            }
            if(locked) {
                queueLock.unlock();
            }
        }
    }

    @Override
    public List<? extends Event> nextEventsBulk() throws IllegalStateException {
        List<? extends Event> rs = null;
        boolean locked = false;
        try {
            // Set before tryLock, so a later onDispatchResult treats the batch as bulk even when
            // this call returns null.
            dispatchState = STATE_BULK_DISPATCH;
            locked = queueLock.tryLock(LOCK_TIMEOUT_SECONDS, lockTimeUnit);
            if (!locked) {
                return null;
            }
            if (hasPendingDispatch()) {
                throw new IllegalStateException(String.format("Can't provide new events as the following sequence of events is pending dispatch results. sequence: %s", describeCurrentCache()));
            } else if (uploadPolicy.isUploadAllowed()) {
                persistPendingInfos();
                eventsQueue.drainTo(currentCache, batchSizer);
                rs = currentCache;
            } else {
                LOG.log('d', "Uploading data is not allowed at this point, Wifi upload restrictions");
            }
        } catch (InterruptedException e) {
            LOG.log('w', "failed acquiring for method nextEventsBulk, operation skipped");
            // On interruption the current cache, possibly empty, is returned.
            rs = currentCache;
        } finally {
            if (locked) {
                queueLock.unlock();
            }
        }
        return rs;
    }


    @SuppressWarnings("PMD")
    @Override
    public void onApplicationTerminate(final TouchEvent lastCrashEvent) {
        boolean locked = false;
        try {
            locked = queueLock.tryLock(LOCK_TIMEOUT_SECONDS, lockTimeUnit);
            if (locked) {
                persistPendingInfos();
                LOG.log('d', "On onApplicationTerminate crashEventInfo=%s eventsQueue=%s, currentCache=%s", lastCrashEvent, eventsQueue, currentCache);
                // Capture if the queue was empty before dequeuing since this determines if
                // we should dispatch it or wait for the next scheduled dispatch.
                boolean wasEmpty = eventsQueue.isEmpty();
                List<Event> batch = eventsQueue.poll(batchSizer);
                // Events still awaiting a dispatch result are appended so they are not lost at
                // termination.
                batch.addAll(currentCache);
                flushCrashEvents(batch, lastCrashEvent, !wasEmpty);
            } else {
                LOG.log('d', "Stop onApplicationTerminate for crash event info=%s", lastCrashEvent);
            }
        } catch (InterruptedException e) {
            LOG.log('w', "failed acquiring for method updateResultForDispatch, operation skipped, currentCache will be cleaned");
        } finally {
            if (locked) {
                queueLock.unlock();
            }
        }
    }

    public void setBatchSizer(Sizer<Event> sizer) {
        batchSizer = sizer;
    }

    /**
     * Requeue path used after failed flushes and aborted drains; returns the queue's add result.
     */
    public boolean submitEvents(Iterable<Event> batch) {
        return eventsQueue.addAll(batch);
    }

    /**
     * Each info goes through buildEvent; an exception or a refused add is logged and only that
     * info is dropped, so the rest are still queued.
     */
    private void submitInfosToQueue(Collection<TouchEvent> infos) {
        for (TouchEvent aInfo : infos) {
            boolean stat;
            try{
                stat = eventsQueue.add(buildEvent(aInfo));
            } catch (Exception e){
                LOG.log('e', "Exception when build and submitting event from info %s into queue.",e,aInfo);
                stat = false;
            }
            if (!stat) {
                LOG.log('w', "Failed inserting event to queue, it might be due to capacity restrictions");
            }
        }
    }

    @Override
    public Pair<String, List<Integer>> nextPayload() throws IllegalStateException {
        dispatchState = STATE_PAYLOAD_DISPATCH;
        boolean locked = false;
        try {
            locked = queueLock.tryLock(LOCK_TIMEOUT_SECONDS, lockTimeUnit);
            if (!locked) {
                // Failed to acquire the lock and obtain a payload, the caller shall try again later.
                return null;
            } else if (hasPendingDispatch()) {
                throw new IllegalStateException(String.format("Can't provide new events as %s still pending dispatch results", currentCache));
            }
            if (uploadPolicy.isUploadAllowed()) {
                persistPendingInfos();
                eventsQueue.drainTo(currentCache, batchSizer);
                return buildPayload(currentCache);
            } else {
                LOG.log('d', "Uploading data is not allowed at this point, Wifi upload restrictions");
            }
        } catch (InterruptedException ignored) {
            LOG.log('w', "failed acquiring for method nextEventsBulk, operation skipped");
            return null;
        } finally {
            if (locked) {
                queueLock.unlock();
            }
        }
        return null;
    }
    
    @Override
    public Collection<Integer> getSupportedStatuses() {
        return Configuration.SUPPORTED_STATUSES;
    }

    /**
     * Called with getStoreKey() and BATCH_LIMIT for refills, and with a flush id and
     * Integer.MAX_VALUE for full flushes.
     */
    public abstract Collection<Event> loadEvents(String reqId, int batchSize);

    public abstract Collection<Event> storeEvents(List<Event> events);

    public abstract Pair<String, List<Integer>> buildPayload(List<Event> events);

    /**
     * May throw; submitInfosToQueue catches and logs the exception per info.
     */
    public abstract Event buildEvent(TouchEvent info);

    /**
     * Exposes the live queue, not a snapshot.
     */
    public Iterable<Event> iterateEvents() {
        return eventsQueue;
    }

    /**
     * Its return value is not used anywhere in this class.
     */
    public abstract int computeSize(Collection<Event> batch);

    public abstract String getStoreKey();

    private boolean hasPendingDispatch() {
        return currentCache.size() > 0;
    }

    /**
     * Joins event names with a trailing space each, for the pending-dispatch exception message.
     */
    private String describeCurrentCache() {
        StringBuilder sb = new StringBuilder();
        for (Event event : currentCache) {
            sb.append(event.getName());
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Called only after a successful dispatch result.
     */
    public abstract void resetDispatchState();

    /**
     * Uses drainAllTo, unlike the drainTo used elsewhere; the finally block keeps the shared
     * scratch list empty even if conversion throws.
     */
    public void persistPendingInfos() {
        try {
            infoQueue.drainAllTo(pendingInfos);
            submitInfosToQueue(pendingInfos);
        } finally {
            pendingInfos.clear();
        }
    }

    /**
     * Returns at once on the UI thread, so the lock wait and storage work never run there; the
     * overflow remains for a later call.
     */
    private void checkQueueNotExceedMaxSize(Sizer<Event> sizer){
        if(threadUtil.isUiThread()){
            LOG.log('w',"Decreasing queue size is delayed as the current operation runs on UI thread");
            return;
        }
        boolean locked = false;
        try {
            locked = queueLock.tryLock(LOCK_TIMEOUT_SECONDS, lockTimeUnit);
            if(locked) {
                LOG.log('w', "Current event queue size is higher then the max %d size allowed, removing several events", maxQueueSize);
                // With backup enabled, the polled events are passed on for storage; otherwise a
                // sizer's worth is discarded from the queue.
                if(diskBackupEnabled){
                    List<Event> toDb = eventsQueue.poll(sizer);
                    LOG.log('d', "Saving %d events to database as an attempt to decrease queue size", toDb.size());
                    computeSize(isEncryptionEnabled() ? storeEvents(toDb) : toDb);
                }else{
                    LOG.log('w',"Events are not allowed to be stored in db, events will be deleted");
                    eventsQueue.discard(sizer);
                }

            }
        } catch (InterruptedException e) {
            LOG.log('w',"failed acquiring for method checkQueueNotExceedMaxSize, operation skipped");
        } finally {
            if(locked) {
                queueLock.unlock();
            }
        }
    }
}
