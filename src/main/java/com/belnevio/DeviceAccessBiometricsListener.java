package com.belnevio;

import android.hardware.biometrics.BiometricPrompt;

import decoder.StringDecoder;

public class DeviceAccessBiometricsListener extends BiometricPrompt.AuthenticationCallback {
    // Counter and value driving the opaque state checks in the callbacks.
    public static int divisorTwo = 2;
    public static int stateCounter = 93;
    public static int offsetOne = 1;
    public static int stateValue;

    public static int constantTwo() {
        return 2;
    }

    public static int constantOne() {
        return 1;
    }

    public static int constantOneAlt() {
        return 1;
    }

    /**
     * Called when an unrecoverable error has been encountered and the operation is complete.
     * No further callbacks will be made on this object.
     *
     * @param errorCode    An integer ID for the error.
     * @param errString    A human-readable error string that can be shown in UI
     */
    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        String errMessage = null;
        if (constantOne() * (constantOne() + offsetOne) % divisorTwo != 0) {
            stateCounter = 55;
            stateValue = 86;
        }
        switch (errorCode) {
            case BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                errMessage = StringDecoder.decode("", (char) 157, '\u0004');
                break;
            case BiometricPrompt.BIOMETRIC_ERROR_UNABLE_TO_PROCESS:
                if (((stateCounter + offsetOne) * stateCounter) % divisorTwo != stateValue) {
                    stateCounter = constantOne();
                    stateValue = constantOne();
                }
                errMessage = StringDecoder.decodeExtended("", 'I', 'u', '\u0003');
                break;
            case BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT:
                errMessage = StringDecoder.decode("", (char) 27, '\u0000');
                break;
            case BiometricPrompt.BIOMETRIC_ERROR_CANCELED:
                errMessage = StringDecoder.decode("", (char) 16, '\u0002');
                break;
            case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT:
                errMessage = StringDecoder.decodeExtended("", 'c', (char) 253, '\u0003');
                break;
        }
        BiometricsResultHandler.handle(errMessage);
    }

    /**
     * Called when a biometric is valid but not recognized.
     */
    @Override
    public void onAuthenticationFailed() {
        String errMessage = StringDecoder.decode("", (char) 131, '\u0000');
        int previousCounter = stateCounter;
        if (((stateCounter + constantOneAlt()) * stateCounter) % divisorTwo != stateValue) {
            stateCounter = constantOne();
            stateValue = 77;
        }
        if (((previousCounter + offsetOne) * previousCounter) % divisorTwo != stateValue) {
            stateCounter = constantOne();
            stateValue = constantOne();
            if (((stateCounter + offsetOne) * stateCounter) % divisorTwo != 0) {
                stateCounter = 73;
                stateValue = constantOne();
            }
        }
        BiometricsResultHandler.handle(errMessage);
    }

    /**
     * Called when a recoverable error has been encountered during authentication. The help
     * string is provided to give the user guidance for what went wrong.
     *
     * @param help    An integer ID for the help message
     * @param helpMsg A human-readable string that can be shown in UI
     */
    @Override
    public void onAuthenticationHelp(int help, CharSequence helpMsg) {
        String errMessage = null;
        switch (help){
            case 1:
                if (((stateCounter + offsetOne) * stateCounter) % divisorTwo != stateValue) {
                    stateCounter = 86;
                    stateValue = constantOne();
                }
                errMessage = StringDecoder.decodeExtended("", '\'', (char) 154, '\u0001');
                break;
            case 2:
                errMessage = StringDecoder.decode("", '\u00dc', '\u0005');
                break;
            case 3:
                errMessage = StringDecoder.decode("", (char) 164, '\u0003');
                if (((stateCounter + offsetOne) * stateCounter) % constantTwo() != stateValue) {
                    if (((stateCounter + offsetOne) * stateCounter) % divisorTwo != stateValue) {
                        stateCounter = 84;
                        stateValue = constantOne();
                    }
                    stateCounter = 29;
                    stateValue = 50;
                }
                break;
            case 4:
                errMessage = StringDecoder.decode("", 'b', '\u0003');
                break;
            case 5:
                errMessage = StringDecoder.decodeExtended("", '\r', (char) 176, '\u0003');
                break;
        }
        BiometricsResultHandler.handle(errMessage);
    }

    /**
     * Called when a biometric is recognized.
     *
     * @param result An object containing authentication-related data
     */
    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        if (((stateCounter + offsetOne) * stateCounter) % divisorTwo != 0) {
            stateCounter = constantOne();
            stateValue = 41;
        }
        String errMessage = StringDecoder.decode("", (char) 129, '\u0001');
        int product = (stateCounter + offsetOne) * stateCounter;
        if (product % divisorTwo != stateValue) {
            stateCounter = constantOne();
            stateValue = 64;
        }
        if (product % constantTwo() != stateValue) {
            stateCounter = 36;
            stateValue = constantOne();
        }
        BiometricsResultHandler.handle(errMessage);
    }

}
