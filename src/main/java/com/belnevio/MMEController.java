/*
 * One shared controller keeps its state in two places: the Application that initiate saves, and
 * the app-private SharedPreferences read through it. initiate must succeed first, because its
 * reply stores the device id that requestListUpdate and sendLogs require. A list update is the
 * only step that stores the signature file and the named lists, and those include the LOG_CONFIG
 * list that sendLogs reads. Server calls are queued on the worker thread, while argument checks,
 * local checks and log building run on the caller's thread.
 */
package com.belnevio;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's entry point: registers the device with the server, keeps the lists and signature file
 * that the server sends, runs the local root and malware checks, and sends the logs that the
 * server's LOG_CONFIG names. Server calls run on one background thread; each calls back once.
 */
public class MMEController {

    /**
     * Name of the one preferences file that holds the device id, the registration flag, the
     * signature file and its version, and each list the server sends.
     */
    private static final String PREFS = "com.belnevio.inmobile";
    /**
     * This serves both as a preferences key and as the JSON field for the id, in requests and in
     * the register reply.
     */
    private static final String DEVICE_ID = "device_id";
    private static final String REGISTERED = "registered";
    private static final String SIGFILE = "sigfile";
    /**
     * This is both a preferences key and a JSON field: it is sent in list update requests and read
     * back from their replies.
     */
    private static final String SIGFILE_VERSION = "sigfile_version";
    private static final String LISTS = "lists";
    private static final String PACKAGES = "packages";
    private static final String PATHS = "paths";

    private static final MMEController INSTANCE = new MMEController();

    /**
     * A single thread means queued server calls never overlap and finish in the order they were
     * queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "InMobile.Worker");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Volatile because initiate writes it on the caller's thread and queued calls read it on the
     * worker thread. It stays null until initiate's arguments pass, and signatures and
     * registeredDeviceId treat null as nothing held.
     */
    private volatile Application application;

    public static MMEController getInstance() {
        return INSTANCE;
    }

    /**
     * Checks run on the caller's thread and fail through the callback at once; only then is the
     * register call queued. applicationID is not checked.
     */
    public void initiate(final Application app, final String accountGUID, final String serverKeysMessage,
                         final String applicationID, final String url, final InMobileStringObjectMapCallback callback) {
        // The fields are checked in this order and the first gap wins: with a null app and a blank
        // url, the error is MISSING_PARAMETER_APP. Blank means null or whitespace only.
        String missing = app == null ? MMEConstants.MISSING_PARAMETER_APP
                : isBlank(accountGUID) ? MMEConstants.MISSING_PARAMETER_ACCOUNTGUID
                : isBlank(serverKeysMessage) ? MMEConstants.MISSING_PARAMETER_SERVERKEYSMESSAGE
                : isBlank(url) ? MMEConstants.MISSING_PARAMETER_SERVER_URL : null;
        if (missing != null) {
            callback.onComplete(null, new InMobileException(missing));
            return;
        }
        // Saved before queueing so that the worker's prefs() has it. It is kept even if
        // registration later fails, so later local checks read this app's preferences.
        application = app;
        worker.execute(new ServerCall(url, callback) {
            @Override
            JSONObject request() throws JSONException {
                return new JSONObject()
                        .put("type", "register")
                        .put("account_guid", accountGUID)
                        .put("application_id", applicationID)
                        .put("server_keys_message", serverKeysMessage)
                        .put("sdk_version", MMEConstants.SDK_VERSION_STRING)
                        .put("device", deviceInfo().put("package", app.getPackageName()));
            }

            @Override
            InMobileException keep(JSONObject reply) throws JSONException {
                // getString throws when the reply lacks device_id. apply is then never reached, so
                // nothing is stored, and run() calls back with the reply map and that error.
                prefs().edit()
                        .putString(DEVICE_ID, reply.getString(DEVICE_ID))
                        .putBoolean(REGISTERED, true)
                        .apply();
                return null;
            }
        });
    }

    /**
     * Refuses at once without a stored registration; otherwise asks for the named lists and sends
     * the version of the signature file it holds. ids must not be null.
     */
    public void requestListUpdate(final List<String> ids, final String url, final InMobileStringObjectMapCallback callback) {
        final String deviceId = registeredDeviceId();
        if (deviceId == null) {
            callback.onComplete(null, new InMobileException(MMEConstants.INMOBILE_SDK_NOT_REGISTERED));
            return;
        }
        worker.execute(new ServerCall(url, callback) {
            @Override
            JSONObject request() throws JSONException {
                JSONArray names = new JSONArray();
                for (String id : ids) {
                    if (!isBlank(id)) {
                        names.put(id);
                    }
                }
                return new JSONObject()
                        .put("type", "list_update")
                        .put(DEVICE_ID, deviceId)
                        .put(LISTS, names)
                        .put(SIGFILE_VERSION, prefs().getInt(SIGFILE_VERSION, 0));
            }

            @Override
            InMobileException keep(JSONObject reply) throws JSONException {
                SharedPreferences.Editor editor = prefs().edit();
                JSONObject lists = reply.optJSONObject(LISTS);
                if (lists != null) {
                    // Each returned list is stored as its JSON array text under its own name; a
                    // list named as MMEConstants.LOG_CONFIG is what sendLogs later reads.
                    for (Iterator<String> names = lists.keys(); names.hasNext(); ) {
                        String name = names.next();
                        editor.putString(name, lists.getJSONArray(name).toString());
                    }
                }
                JSONObject sigfile = reply.optJSONObject(SIGFILE);
                if (sigfile != null) {
                    // The version comes from the reply, not from the file. If it is missing,
                    // getInt throws before apply, so neither the file nor any list from this reply
                    // is kept.
                    editor.putString(SIGFILE, sigfile.toString())
                            .putInt(SIGFILE_VERSION, reply.getInt(SIGFILE_VERSION));
                }
                editor.apply();
                // A reply without a signature file still stores its lists, but it reports
                // SIGFILE_UP_TO_DATE as the error alongside the reply map.
                return sigfile == null ? new InMobileException(MMEConstants.SIGFILE_UP_TO_DATE) : null;
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread. With no root signatures held, including before
     * initiate, it reports MISSING_ROOT_SIGNATURES.
     */
    public void getRootDetectionState(boolean flag, InMobileRootLogCallback callback) {
        JSONObject signatures = signatures(MMEConstants.ROOT);
        if (signatures == null) {
            callback.onComplete(null, new InMobileException(MMEConstants.MISSING_ROOT_SIGNATURES));
            return;
        }
        callback.onComplete(rootLog(signatures), null);
    }

    public void getMalwareDetectionState(InMobileMalwareLogCallback callback) {
        JSONObject signatures = signatures(MMEConstants.MALWARE);
        if (signatures == null) {
            callback.onComplete(null, new InMobileException(MMEConstants.MISSING_MALWARE_SIGNATURES));
            return;
        }
        callback.onComplete(malwareLog(signatures), null);
    }

    /**
     * Every log is built on the caller's thread before queueing, so the posted logs show the
     * device as it was when sendLogs was called.
     */
    public void sendLogs(final String requestId, final String url, final InMobileStringObjectMapCallback callback) {
        final String deviceId = registeredDeviceId();
        if (deviceId == null) {
            callback.onComplete(null, new InMobileException(MMEConstants.INMOBILE_SDK_NOT_REGISTERED));
            return;
        }
        String logConfig = prefs().getString(MMEConstants.LOG_CONFIG, null);
        if (logConfig == null) {
            callback.onComplete(null, new InMobileException(MMEConstants.NO_LOG_CONFIG));
            return;
        }
        final JSONObject logs = new JSONObject();
        try {
            // Text that is not a JSON array fails the whole call with INVALID_JSON, and nothing is
            // sent.
            JSONArray names = new JSONArray(logConfig);
            for (int i = 0; i < names.length(); i++) {
                // Names the SDK cannot build are left out instead of failing the call; a repeated
                // name overwrites its own entry.
                JSONObject log = buildLog(names.getString(i));
                if (log != null) {
                    logs.put(names.getString(i), log);
                }
            }
        } catch (JSONException e) {
            callback.onComplete(null, new InMobileException(MMEConstants.INVALID_JSON, e));
            return;
        }
        worker.execute(new ServerCall(url, callback) {
            @Override
            JSONObject request() throws JSONException {
                return new JSONObject()
                        .put("type", "logs")
                        .put(DEVICE_ID, deviceId)
                        .put("request_id", requestId)
                        .put("logs", logs);
            }

            @Override
            InMobileException keep(JSONObject reply) {
                return null;
            }
        });
    }

    /** The named log, or null where the SDK has no data for it. */
    private JSONObject buildLog(String name) throws JSONException {
        // A root or malware log is built only while that kind of signature is held; with none
        // held, the name yields null and is omitted.
        if (MMEConstants.DEVICE_INFO_LOG.equals(name)) {
            return deviceInfo();
        }
        JSONObject root = MMEConstants.ROOT_INFO_LOG.equals(name) ? signatures(MMEConstants.ROOT) : null;
        if (root != null) {
            RootLog rootLog = rootLog(root);
            // found lists matching packages first, then existing paths, in signature order; the
            // status is not-rooted exactly when found is empty.
            return new JSONObject().put("status", rootLog.getRootStatus()).put("found", new JSONArray(rootLog.found));
        }
        JSONObject malware = MMEConstants.MALWARE_INFO_LOG.equals(name) ? signatures(MMEConstants.MALWARE) : null;
        if (malware != null) {
            MalwareLog malwareLog = malwareLog(malware);
            return new JSONObject().put("status", malwareLog.getMalwareStatus()).put("found", new JSONArray(malwareLog.found));
        }
        return null;
    }

    private static JSONObject deviceInfo() throws JSONException {
        return new JSONObject()
                .put("manufacturer", Build.MANUFACTURER)
                .put("brand", Build.BRAND)
                .put("model", Build.MODEL)
                .put("os_version", Build.VERSION.RELEASE)
                .put("sdk_int", Build.VERSION.SDK_INT);
    }

    /**
     * A missing packages or paths array counts as empty, so an empty root object gives
     * DEVICE_NOT_ROOTED.
     */
    private RootLog rootLog(JSONObject signatures) {
        List<String> found = installed(signatures.optJSONArray(PACKAGES));
        JSONArray paths = signatures.optJSONArray(PATHS);
        for (int i = 0; paths != null && i < paths.length(); i++) {
            if (new File(paths.optString(i)).exists()) {
                found.add(paths.optString(i));
            }
        }
        return new RootLog(found);
    }

    private MalwareLog malwareLog(JSONObject signatures) {
        return new MalwareLog(installed(signatures.optJSONArray(PACKAGES)));
    }

    /**
     * Keeps, in list order, the listed packages that the package manager knows;
     * NameNotFoundException means a package is absent.
     */
    private List<String> installed(JSONArray packages) {
        List<String> found = new ArrayList<>();
        PackageManager pm = application.getPackageManager();
        for (int i = 0; packages != null && i < packages.length(); i++) {
            try {
                pm.getPackageInfo(packages.optString(i), 0);
                found.add(packages.optString(i));
            } catch (PackageManager.NameNotFoundException notInstalled) {
                // not installed
            }
        }
        return found;
    }

    /** The held signatures of one kind (root or malware), or null when none are held. */
    private JSONObject signatures(String kind) {
        // With no Application saved, this returns null instead of calling prefs(), which would
        // dereference it.
        String sigfile = application == null ? null : prefs().getString(SIGFILE, null);
        try {
            // kind picks a top-level object of the stored file. A missing member, a non-object
            // member or unparseable text all count as nothing held.
            return sigfile == null ? null : new JSONObject(sigfile).optJSONObject(kind);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Registered only when the flag is set and a non-null id is stored.
     */
    private String registeredDeviceId() {
        if (application == null || !prefs().getBoolean(REGISTERED, false)) {
            return null;
        }
        return prefs().getString(DEVICE_ID, null);
    }

    private SharedPreferences prefs() {
        return application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * One JSON exchange with the server: posts request(), lets keep() store what the reply holds,
     * and calls back once with the reply's fields or the failure.
     */
    private abstract static class ServerCall implements Runnable {
        private final String url;
        private final InMobileStringObjectMapCallback callback;

        ServerCall(String url, InMobileStringObjectMapCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        abstract JSONObject request() throws JSONException;

        /** Stores what the reply holds; returns the exception to call back with, or null. */
        abstract InMobileException keep(JSONObject reply) throws JSONException;

        @Override
        public void run() {
            Map<String, Object> result = null;
            InMobileException error;
            try {
                JSONObject reply = post(request());
                // The map is copied before keep(), so the caller gets the reply's fields even when
                // keep() reports an error.
                result = new HashMap<>();
                for (Iterator<String> keys = reply.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    result.put(key, reply.get(key));
                }
                error = keep(reply);
            } catch (InMobileException e) {
                // Passes the server's own message through, such as its error field or "HTTP 503".
                error = e;
            } catch (IOException | JSONException e) {
                // Network and parse failures are wrapped, with their toString as the message and
                // themselves as the cause.
                error = new InMobileException(e.toString(), e);
            }
            // The single callback runs on the worker thread, not on the thread that queued the
            // call.
            callback.onComplete(result, error);
        }

        private JSONObject post(JSONObject body) throws IOException, JSONException, InMobileException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // 10-second limits on connecting and on reading make a silent server fail with an
                // IOException instead of stalling every call queued behind it.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // Statuses of 400 and above are read from the error stream, which is null when the
                // server sent no body; that case parses as {}.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                JSONObject reply = new JSONObject(in == null ? "{}" : MMEUtilities.readText(in));
                // Any status other than 200 fails. A 503 whose MMEConstants.ERROR field is busy
                // gives the message busy, and a 503 without that field gives "HTTP 503". A body
                // that is not JSON fails earlier, with the parse error.
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new InMobileException(reply.optString(MMEConstants.ERROR, "HTTP " + status));
                }
                return reply;
            } finally {
                connection.disconnect();
            }
        }
    }
}
