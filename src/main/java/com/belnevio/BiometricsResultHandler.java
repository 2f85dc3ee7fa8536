package com.belnevio;

import android.util.Log;

/**
 * Receives each outcome of a biometric prompt. Nothing in this app asks for the prompt, so each
 * outcome goes to the app's log.
 */
public class BiometricsResultHandler {

    public static final String TAG = "BiometricsResult";

    /**
     * String.valueOf writes a null result as "null", so every call logs one line.
     */
    public static void handle(String result) {
        Log.i(TAG, String.valueOf(result));
    }
}
