/*
 * Checks two parts of the service. Intents started on SoltefenService reach the handler set
 * through its local binder one at a time, in start order, on the worker thread. NetworkReceiver
 * tells each listener the connected state on every connectivity broadcast, keeps going past a
 * listener that throws, and ignores other actions.
 */
package com.soltefen.mobile;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.soltefen.mobile.monitor.NetworkReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoltefenServiceTest {

    @Test
    public void startedIntentsReachTheBoundClientsHandlerInOrderOnTheWorkerThread() throws Exception {
        ServiceController<SoltefenService> controller = Robolectric.buildService(SoltefenService.class).create();
        // onBind returns the LocalBinder, whose getService gives the same instance the controller
        // started, so replacing intentHandler here affects the commands that follow.
        SoltefenService service = ((SoltefenService.LocalBinder) controller.get().onBind(new Intent())).getService();
        final List<String> handled = Collections.synchronizedList(new ArrayList<String>());
        // The latch counts one per intent, and the list is synchronized because the worker thread
        // writes it while the test thread waits.
        final CountDownLatch done = new CountDownLatch(2);
        service.intentHandler = intent -> {
            handled.add(intent.getAction() + "@" + Thread.currentThread().getName());
            done.countDown();
        };

        // Start ids 1 and 2 go in order; each record is "action@thread name", so one list checks
        // both order and thread.
        controller.withIntent(new Intent("first")).startCommand(0, 1);
        controller.withIntent(new Intent("second")).startCommand(0, 2);

        // Waits up to 10 seconds for both intents before comparing.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("first@" + SoltefenService.WORKER_THREAD_NAME,
                "second@" + SoltefenService.WORKER_THREAD_NAME), handled);
        controller.destroy();
    }

    @Test
    public void networkReceiverTellsEachListenerAndSkipsAThrowingOne() {
        Application app = RuntimeEnvironment.getApplication();
        NetworkReceiver receiver = new NetworkReceiver();
        final List<String> told = new ArrayList<>();
        // Three listeners in order, the middle one throwing, to show that the third is still told.
        receiver.addListener(state -> told.add("one:" + state));
        receiver.addListener(state -> {
            throw new IllegalStateException("listener fails");
        });
        receiver.addListener(state -> told.add("two:" + state));
        app.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);

        // An active connected Wi-Fi network should be reported as true; clearing the active
        // network should then be reported as false.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast before the network state is changed again.
        shadowOf(app.getMainLooper()).idle();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(app.getMainLooper()).idle();
        // A screen-on intent sent straight to onReceive must add nothing; the expected list has
        // only the four connectivity entries.
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));

        assertEquals(Arrays.asList("one:true", "two:true", "one:false", "two:false"), told);
    }
}
