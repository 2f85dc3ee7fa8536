/*
 * Runs native modules under Robolectric without a JavaScript engine. main stores the calls file
 * path in the "calls" system property and runs this class through JUnit, so run() executes inside
 * the Robolectric environment and reads the path back. run builds the module map once with
 * startModules, then sends each line through call. call finds the @ReactMethod by reflection,
 * converts the JSON arguments, and fills every Promise or Callback parameter with one Answer.
 * Answer.await then idles the main looper until the first answer arrives or 60 seconds pass, so
 * both main-thread and worker-thread results get through.
 */
package com.draronix.mobile.ui.bsd.us;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the React Native host, whose JavaScript engine can't run here: under Robolectric it starts
 * the application from the manifest, acquires each declared content provider as Android does at
 * start, makes the native modules of MainApplication's packages, and calls each line of a calls
 * file (a JSON array: "Module.method" by JS name, then the arguments) as the bridge does.
 *
 * Run: mvn -q test-compile exec:exec@example -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * args[0] must be the calls file path. The exit code is 0 only when run() passed, and each
     * failure's stack trace is printed first.
     */
    public static void main(String[] args) {
        System.setProperty("calls", args[0]);
        Result result = JUnitCore.runClasses(ExampleHost.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Sending Robolectric's log to standard output, with the SDK's debug logging and
        // APP_EVENTS behaviour on, lets the SDK's own log lines appear beside the ">>" results.
        ShadowLog.stream = System.out;
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        Map<String, NativeModule> modules = startModules();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            JSONArray call = new JSONArray(line);
            String[] name = call.getString(0).split("\\.");
            Object[] args = new Object[call.length() - 1];
            for (int i = 0; i < args.length; i++) {
                args[i] = call.get(i + 1);
            }
            Answer answer;
            // A failure in one call is recorded and the loop goes on to the next line. A
            // reflective InvocationTargetException is unwrapped to its cause, and an unknown
            // module name reaches call as null and is reported as the NullPointerException itself.
            try {
                answer = call(modules.get(name[0]), name[1], args);
            } catch (Exception e) {
                answer = new Answer();
                answer.answer("threw", e.getCause() != null ? e.getCause() : e);
            }
            // Each result prints as ">> Module.method kind" or ">> Module.method kind: value".
            System.out.println(">> " + call.getString(0) + " " + answer);
        }
    }

    /** Starts the app as Android would and makes the modules of its packages, by JS name. */
    public static Map<String, NativeModule> startModules() throws Exception {
        // Each provider client is closed right after it is acquired, since only the acquiring is
        // needed here.
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        // A created and resumed Activity is handed to the context as the current host, so modules
        // that look for a current activity find one.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(app);
        context.onHostResume(activity);
        // The application must implement ReactApplication, or this cast throws. getPackages is not
        // public, so it is reached by reflection. Looking it up on ReactNativeHost and invoking it
        // on the app's host still runs the host's own override.
        ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        Map<String, NativeModule> modules = new HashMap<>();
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(host)) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                // Modules are keyed by their JS name, so a later module with the same name
                // replaces an earlier one in the map.
                modules.put(module.getName(), module);
            }
        }
        return modules;
    }

    /**
     * Calls a module's @ReactMethod as the bridge does, supplying the Promise or Callback, and
     * waits for the answer.
     */
    public static Answer call(NativeModule module, String methodName, Object... args) throws Exception {
        // Only methods declared on the module's own class are searched, not inherited ones. The
        // first method found with the name and @ReactMethod is used, otherwise
        // NoSuchMethodException.
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Answer answer = new Answer();
            Object[] values = new Object[types.length];
            boolean waits = false;
            // i walks the method's parameters and arg walks the supplied arguments, and Promise or
            // Callback slots use up no argument. For (String, String, Callback) with two
            // arguments, values become {a0, a1, answer}. Extra arguments are ignored, and too few
            // throw ArrayIndexOutOfBoundsException.
            for (int i = 0, arg = 0; i < types.length; i++) {
                if (types[i] == Promise.class || types[i] == Callback.class) {
                    values[i] = answer;
                    waits = true;
                } else {
                    values[i] = convert(args[arg++], types[i]);
                }
            }
            method.setAccessible(true);
            // An exception thrown by the module surfaces here wrapped in
            // InvocationTargetException, which callers catch.
            method.invoke(module, values);
            // A method with no Promise or Callback is answered at once, so await returns without
            // spinning.
            if (!waits) {
                answer.answer("returned", null);
            }
            answer.await();
            return answer;
        }
        throw new NoSuchMethodException(module.getName() + "." + methodName);
    }

    /**
     * JSON null becomes Java null, and numbers are narrowed to the parameter's int or double. A
     * non-String value for a String parameter is turned into text, so 5 becomes "5", and booleans
     * and other values pass unchanged.
     */
    private static Object convert(Object value, Class<?> type) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        }
        if (type == String.class) {
            return value.toString();
        }
        return value;
    }

    /** The Promise or Callback handed to a module: keeps the first answer it gets. */
    public static class Answer implements Promise, Callback {
        /**
         * The latch counts one answer; kind and value are volatile because an answer may be given
         * on a worker thread while the test thread reads it.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        public volatile String kind;
        public volatile Object value;

        /**
         * Only the first answer is kept; any later resolve, reject or callback is ignored while
         * the latch is at zero.
         */
        void answer(String kind, Object value) {
            if (done.getCount() > 0) {
                this.kind = kind;
                this.value = value;
                done.countDown();
            }
        }

        void await() throws InterruptedException {
            // Polls the latch every 20 ms for at most 60 seconds, idling the main looper between
            // polls so that work the module posted to the main thread can run and answer. If
            // nothing arrives, kind becomes "no answer" and value stays null.
            long end = System.currentTimeMillis() + 60000;
            while (!done.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (kind == null) {
                kind = "no answer";
            }
        }

        @Override
        public String toString() {
            return kind + (value == null ? "" : ": " + value);
        }

        @Override
        public void invoke(Object... args) {
            // One argument is kept as it is, several become a list, and zero become an empty list.
            answer("called back", args.length == 1 ? args[0] : Arrays.asList(args));
        }

        @Override
        public void resolve(Object value) {
            answer("resolved", value);
        }

        @Override
        public void reject(String code, String message) {
            answer("rejected", code + ": " + message);
        }

        @Override
        public void reject(String code, Throwable throwable) {
            answer("rejected", code + ": " + throwable);
        }

        @Override
        public void reject(String code, String message, Throwable throwable) {
            // Only the code and message are recorded; the throwable is left out.
            answer("rejected", code + ": " + message);
        }

        @Override
        public void reject(Throwable throwable) {
            answer("rejected", String.valueOf(throwable));
        }

        @Override
        public void reject(Throwable throwable, WritableMap userInfo) {
            // The userInfo overloads drop the map and delegate, so reject(code, userInfo) records
            // the code alone as the message.
            reject(throwable);
        }

        @Override
        public void reject(String code, WritableMap userInfo) {
            reject(code);
        }

        @Override
        public void reject(String code, Throwable throwable, WritableMap userInfo) {
            reject(code, throwable);
        }

        @Override
        public void reject(String code, String message, WritableMap userInfo) {
            reject(code, message);
        }

        @Override
        public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
            reject(code, message, throwable);
        }

        @Override
        public void reject(String message) {
            answer("rejected", message);
        }
    }
}
