package com.belnevio;

import decoding.StringDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LicenseChecker {
    static public int stateSeed = 54;
    static public int expectedRemainder;
    static public int modulusValue = 2;
    static public int stepValue =  0x772db0 - 0x772daf;

    static public int getConstantEightyFive() {
        return 85;
    }

    static public int getUnitValue() {
        return 0x3746dbf4 - 0x3746dbf3;
    }

    static public boolean isUbaProvisioned() {
        try {
            boolean isProvisioned = false;
            if ((stateSeed + stepValue) * stateSeed
                    % modulusValue != expectedRemainder) {
                stateSeed = 84;
                expectedRemainder = 70;
            }
            Class licenseCheckerClass = Class.forName(StringDecoder.decode("", '\u00a1', '\u0003'));
            Method getLicenseChecker = licenseCheckerClass.getMethod(StringDecoder.decodeThreeKey("", '\u00eb', '|', '\u0001'));
            Object licenseCheckerResult;
            try {
                try {
                    licenseCheckerResult = getLicenseChecker.invoke(null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            } catch (Exception e) {
                return isProvisioned;
            }
            LicenseState licenseCheckerObject = (LicenseState) licenseCheckerResult;

            Class licenseStateClass = Class.forName(StringDecoder.decodeThreeKey("", 'w', '\u008b', '\u0002'));
            Method IsLicensed = licenseStateClass.getMethod(StringDecoder.decode("", 'z', '\u0005'));
            Object licensedResult;
            try {
                try {
                    licensedResult = IsLicensed.invoke(licenseCheckerObject);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            } catch (Exception e) {
                return isProvisioned;
            }
            isProvisioned = (Boolean) licensedResult;

            // Each step below throws on purpose and the exception is discarded
            try {
                while (true) {
                    int[] probe = new int[-1];
                }
            } catch (Exception sizeError) {
                try {
                    while (true) {
                        int[] probe = new int[-1];
                    }
                } catch (Exception secondSizeError) {
                    try {
                        throw null;
                    } catch (Exception nullError) {
                    }
                }
            }
            return isProvisioned;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
