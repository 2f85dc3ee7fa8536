/*
 * Bound Android service that runs intents on a worker thread named by its constructor argument,
 * defaulting to WORKER_THREAD_NAME. Each intent is passed to the inherited intentHandler.
 * In-process clients get the service object itself through the LocalBinder that onBind returns.
 */
package com.soltefen.mobile;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

public final class SoltefenService extends WorkerService {

    public static final String WORKER_THREAD_NAME = "Soltefen.BackgroundWorker.Thread";

    public static final Logger LOG = LogFactory.getLogger(SoltefenService.class);
    public IBinder binder = new LocalBinder();

    public SoltefenService() {
        this(WORKER_THREAD_NAME);
    }

    public SoltefenService(String name) {
        super(name);
        LOG.log('d', "SoltefenService");
    }

    @Override
    public void handleIntent(Intent intent) {
        intentHandler.handle(intent);
    }


    @Override
    public IBinder onBind(Intent intent) {
        LOG.log('d', "onBind");
        return binder;
    }

    public class LocalBinder extends Binder {
        public SoltefenService getService() {
            // Returns the enclosing service instance, so a client holding the binder can call the
            // service directly.
            return SoltefenService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LOG.log('d', "onCreate");
    }

}
