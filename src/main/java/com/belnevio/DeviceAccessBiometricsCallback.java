package com.belnevio;

import androidx.biometric.BiometricPrompt;

import decoder.StringDecoder;

public class DeviceAccessBiometricsCallback extends BiometricPrompt.AuthenticationCallback {
    // Counter and value driving the opaque state checks in the callbacks.
    public static int divisorTwo = 2;
    public static int stateCounter = 47;
    public static int offsetOne = 1;
    public static int stateValue;

    public void onAuthenticationError(int errCode, CharSequence errString) {
        String errMsg = null;
        switch (errCode) {
            case BiometricPrompt.ERROR_HW_UNAVAILABLE:
                errMsg = StringDecoder.decode("", '9', '\u0003');
                if (((stateCounter + offsetOne) * stateCounter) % divisorTwo != stateValue) {
                    stateCounter = constantThirtySix();
                    stateValue = 89;
                }
                break;
            case BiometricPrompt.ERROR_UNABLE_TO_PROCESS:
                errMsg = StringDecoder.decodeExtended("", '\u00fb', '\u00a2', '\u0003');
                break;
            case BiometricPrompt.ERROR_TIMEOUT:
                errMsg = StringDecoder.decode("", '\u0007', '\u0000');
                break;
            case BiometricPrompt.ERROR_CANCELED:
                errMsg = StringDecoder.decodeExtended("", 'q', (char) 21, '\u0002');
                if (((stateCounter + offsetOne) * stateCounter) % divisorTwo != stateValue) {
                    if (((stateCounter + constantOne()) * stateCounter) % divisorTwo != constantZero()) {
                        stateCounter = constantThirtySix();
                        stateValue = 64;
                    }
                    stateCounter = constantThirtySix();
                    stateValue = constantThirtySix();
                }
                break;
            case BiometricPrompt.ERROR_LOCKOUT:
                errMsg = StringDecoder.decodeExtended("", (char) 135, ')', '\u0003');
                break;
        }
        BiometricsResultHandler.handle(errMsg);
    }

    /**
     * Called when a biometric is valid but not recognized
     */
    @Override
    public void onAuthenticationFailed() {
        if (((stateCounter + offsetOne) * stateCounter) % divisorTwo != constantZero()) {
            stateCounter = 73;
            stateValue = constantThirtySix();
            if (((constantThirtySix() + offsetOne) * constantThirtySix()) % divisorTwo != stateValue) {
                stateCounter = constantThirtySix();
                stateValue = constantThirtySix();
            }
        }
        if (((stateCounter + offsetOne) * stateCounter) % constantTwo() != constantZero()) {
            stateCounter = 37;
            stateValue = constantThirtySix();
        }
        BiometricsResultHandler.handle(StringDecoder.decode("", (char) 124, '\u0002'));
    }

    /**
     * Called when a biometric is recognized
     */
    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        if ((constantThirtySix() + constantOne()) * constantThirtySix() % divisorTwo != stateValue) {
            if (((stateCounter + offsetOne) * stateCounter) % divisorTwo != constantZero()) {
                stateCounter = constantThirtySix();
                stateValue = 46;
            }
            stateCounter = 55;
            stateValue = constantThirtySix();
        }
        BiometricsResultHandler.handle(StringDecoder.decodeExtended("", '_', (char) 128, '\u0002'));
        if (((stateCounter + offsetOne) * stateCounter) % divisorTwo != constantZero()) {
            stateCounter = 35;
            stateValue = constantThirtySix();
        }
    }

    public static int constantTwo() {
        return 2;
    }

    public static int constantThirtySix() {
        return 36;
    }

    public static int constantZero() {
        return 0;
    }

    public static int constantOne() {
        return 1;
    }

}
