package com.soltefen.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Runs each started intent, in the order started, on one worker thread named by the constructor,
 * through handleIntent.
 */
public abstract class WorkerService extends Service {

    /**
     * Set by a bound client; subclasses hand their intents to it.
     */
    public volatile IntentHandler intentHandler;

    private final String name;
    private HandlerThread thread;
    private Handler handler;

    public WorkerService(String name) {
        this.name = name;
    }

    public abstract void handleIntent(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        // Android calls onCreate before any onStartCommand, so the handler exists when intents
        // arrive.
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleIntent((Intent) msg.obj);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns at once. The intent waits on the worker thread behind those started before it.
        handler.sendMessage(handler.obtainMessage(startId, intent));
        // If the process is killed, the service is not restarted to redeliver intents.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // quitSafely lets messages already queued run before the looper stops.
        thread.quitSafely();
        super.onDestroy();
    }

    public interface IntentHandler {
        void handle(Intent intent);
    }
}
