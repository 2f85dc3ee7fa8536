/*
 * Exposes an SDK controller's device registration, log upload and local root and malware checks to
 * React Native JavaScript, with each method reporting its outcome through a Promise. initialize
 * saves its arguments in fields, registers, and only after registration succeeds asks for a list
 * update, so its promise settles in the second, nested callback. sendLogs reads the log URL saved
 * by initialize, so it depends on initialize having been called first. The two local checks use no
 * fields and follow the same pattern: an error rejects, a non-null log resolves its status, and
 * otherwise the promise resolves to "Unknown".
 */
package com.draronix.mobile.ui.NativeModules.InMobilePackage;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.belnevio.InMobileException;
import com.belnevio.InMobileMalwareLogCallback;
import com.belnevio.InMobileRootLogCallback;
import com.belnevio.InMobileStringObjectMapCallback;
import com.belnevio.MMEController;
import com.belnevio.MMEUtilities;
import com.belnevio.MalwareLog;
import com.belnevio.RootLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InMobileModule extends ReactContextBaseJavaModule {

    /**
     * Kept so that initialize can reach the current Activity, and from it the Application, at call
     * time rather than at construction.
     */
    private final ReactApplicationContext reactContext;
    private String accountGUID;
    /**
     * Read later only by sendLogs; it stays null until initialize has run, and sendLogs passes it
     * on unchanged.
     */
    private String logURL;
    private String registerURL;
    private String applicationID;


    public InMobileModule(ReactApplicationContext reactContext) {
        super(reactContext); //required by React Native
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript looks this module up by this exact string, so renaming it breaks every caller
        // on the React side.
        return "InMobile"; //name that will be used to call this module in the React side
    }

    @ReactMethod
    public void initialize(final String accountGUID,
                           final String applicationID,
                           final String registerURL,
                           final String logURL,
                           final Promise promise) {
        // The fields are set before the try block, so they keep the new values even when
        // registration fails.
        this.accountGUID = accountGUID;
        this.logURL = logURL;
        this.registerURL = registerURL;
        this.applicationID = applicationID;

        try {
            // getCurrentActivity returns null when no Activity is attached, and the next line then
            // throws a NullPointerException that the catch below turns into an INITIATE_ERROR
            // rejection.
            Activity activity = reactContext.getCurrentActivity();
            Application application = activity.getApplication();
            // An exception thrown while reading the server keys message, or thrown by initiate
            // itself, is also handled by the catch below.
            MMEController.getInstance().initiate(
                    application,
                    accountGUID,
                    MMEUtilities.readServerKeysMessage(application, "server_keys_message_hosted.json"),
                    applicationID,
                    registerURL,
                    new InMobileStringObjectMapCallback() {
                        @Override
                        public void onComplete(Map<String, Object> in, InMobileException e) {
                            if (e == null) {
                                Log.d("InAuth", "Registration Completed");

                                // The id list passed to requestListUpdate holds three entries in
                                // this order: an empty device id, "LOG_CONFIG" and an empty
                                // string.
                                String deviceId = "";
                                List<String> ids = new ArrayList<>();
                                ids.add(deviceId);
                                ids.add("LOG_CONFIG");
                                ids.add("");

                                MMEController.getInstance().requestListUpdate(ids, registerURL, new InMobileStringObjectMapCallback() {
                                    @Override
                                    public void onComplete(Map<String, Object> map, InMobileException e) {
                                        // An error whose message is exactly this up-to-date text
                                        // counts as success, so a list that is already current
                                        // still resolves; any other error rejects.
                                        if (e != null && !"SIGFILE_UP_TO_DATE_WITH_REMOTE_VERSION".equals(e.getMessage())) {
                                            e.printStackTrace();
                                            Log.d("InAuth", "Request List Update Failed");
                                            // This rejection passes only a message and no error
                                            // code, unlike the INITIATE_ERROR path.
                                            promise.reject("InMobile List Update Failed ");
                                        } else {
                                            Log.d("InAuth", "Request List Update Completed");
                                            promise.resolve("InMobile initialized and up to date");
                                        }
                                    }
                                });


                            } else {
                                e.printStackTrace();
                                Log.d("InAuth", "Registration Failed");
                                // A failed registration rejects straight away and never starts the
                                // list update.
                                promise.reject("InMobile Registration Failed");
                            }
                        }
                    }
            );

        } catch (Exception e) {
            Log.e("InMobile", "Error: " + e.getMessage());
            // Only exceptions thrown synchronously reach this point; failures reported later
            // arrive through the callbacks above.
            promise.reject("INITIATE_ERROR", e.getLocalizedMessage(), e);
        }
    }
    @ReactMethod
    public void sendLogs(final String requestID, final Promise promise) {
        // A fresh random UUID is used as the request id whenever JavaScript passes null, so every
        // upload carries a non-null id.
        final String epochID = UUID.randomUUID().toString();
        Log.d("InAuth", "SendLogs started");

        String uniqueIDforProcessingRequest = epochID;
        if (requestID != null)
            uniqueIDforProcessingRequest = requestID;

        try {
            // logURL is null here if initialize has not been called in this module instance.
            MMEController.getInstance().sendLogs(uniqueIDforProcessingRequest, logURL, new InMobileStringObjectMapCallback() {
                @Override
                public void onComplete(Map<String, Object> map, InMobileException e) {
                    if (e != null) {
                        Log.d("InAuth", "SendLogs Failed");
                        // The error is joined into the message through its toString, and no
                        // separate error code is given.
                        promise.reject("InMobile: SEND_LOGS_ERROR! - " + e);
                    } else {
                        promise.resolve("InMobile: Logs sent!");
                    }
                }
            });
        } catch (Exception e) {
            Log.e("InMobile", "Exception Occurred While Sending Logs: " + e.getMessage());
            promise.reject("SEND_LOGS_ERROR", e.getLocalizedMessage(), e);
        }
    }
    @ReactMethod
    public void localRootCheck(final Promise promise) {
        // Reports one of three outcomes: an error rejects with its JSON string, a non-null log
        // resolves with its root status, and when both are null the promise resolves to "Unknown".
        MMEController.getInstance().getRootDetectionState(false, new InMobileRootLogCallback() {
            @Override
            public void onComplete(RootLog rootLog, InMobileException e) {
                if (e != null)
                {
                    Log.d("INMOBILE", e.getJsonString());
                    promise.reject("InMobile: LOCAL_ROOT_CHECK_ERROR: " + e.getJsonString());
                    return;
                }

                if (rootLog != null) {
                    Log.d("INMOBILE", "Local Root Check: " + rootLog.getRootStatus());
                    promise.resolve(rootLog.getRootStatus());
                    return;
                }
                promise.resolve("Unknown");
            }
        });
    }

    @ReactMethod
    public void localMalwareCheck(final Promise promise) {
        // Uses the same three outcomes as localRootCheck, but resolves with the malware status
        // instead.
        MMEController.getInstance().getMalwareDetectionState(new InMobileMalwareLogCallback() {
            @Override
            public void onComplete(MalwareLog malwareLog, InMobileException e) {
                if (e != null)
                {
                    Log.d("INMOBILE", e.getJsonString());
                    promise.reject("InMobile: LOCAL_MALWARE_CHECK_ERROR: " + e.getJsonString());
                    return;
                }
                if (malwareLog != null) {
                    Log.d("INMOBILE", "Local Malware Check: " + malwareLog.getMalwareStatus());
                    promise.resolve(malwareLog.getMalwareStatus());
                    return;
                }
                promise.resolve("Unknown");
            }
        });
    }



}
