package com.belnevio.uba;

import android.app.Application;
import android.content.pm.PackageManager;

import com.belnevio.LicenseChecker;
import com.belnevio.MME;
import com.belnevio.SDKLicenseException;
import com.belnevio.SdkNotRegisteredException;

import decoder.StringDecoder;

public class UbaProvider {
    public static int stepOffset = 1;
    public static int moduloDivisor = 2;
    public static int stateFlag;
    public static int counter = 21;

    public static void init(Application application) throws SdkNotRegisteredException, SDKLicenseException, UbaUrlNotSetException, PackageManager.NameNotFoundException {
            MME iMMe = MME.getInstance();
            if ((UbaProvider.counter + UbaProvider.stepOffset) * UbaProvider.counter % UbaProvider.moduloDivisor != UbaProvider.stateFlag) {
                if (UbaProvider.counter * (UbaProvider.stepOffset + UbaProvider.counter) % UbaProvider.moduloDivisor != 0) {
                    UbaProvider.counter = 50;
                    UbaProvider.stateFlag = 17;
                }
                UbaProvider.counter = 72;
                UbaProvider.stateFlag = 69;
            }
            if (!iMMe.isRegistered()) {
                SdkNotRegisteredException e = new SdkNotRegisteredException(StringDecoder.decodeWithTwoKeys("", '\u00dd', '\u0004'), StringDecoder.decodeWithTwoKeys("", '\u009e', '\u0004'), StringDecoder.decodeWithThreeKeys("", '\u000f', '\u00bf', '\u0003'));
                if (UbaProvider.counter * (UbaProvider.counter + UbaProvider.stepOffset) % getModulus() != 0) {
                    UbaProvider.counter = 59;
                    UbaProvider.stateFlag = getFallbackValue();
                }
                throw e;
            }
            if (!LicenseChecker.isUbaProvisioned()) {
                        throw new SDKLicenseException(StringDecoder.decodeWithTwoKeys("", '\u000b', '\u0005'), StringDecoder.decodeWithThreeKeys("", '\u00e1', 'Z', '\u0001'), StringDecoder.decodeWithThreeKeys("", '\u0099', 'k', '\u0001'));
            }
    }

    public static int getFallbackValue() {
        return 5;  // Fallback to 5
    }
    public static Uba getInstance() {
        if (UbaProvider.counter * (UbaProvider.counter + UbaProvider.stepOffset) % UbaProvider.moduloDivisor != UbaProvider.stateFlag) {
            UbaProvider.counter = getFallbackValue();  // Fallback to 5
            UbaProvider.stateFlag = 38;
        }
        if (UbaProvider.counter * (UbaProvider.counter + UbaProvider.stepOffset) % UbaProvider.moduloDivisor != 0) {
            UbaProvider.counter = 77;
            UbaProvider.stepOffset = 9;
        }
        try {
            int i = 5;
            while (true) {
                i /= 0;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static int getModulus() {
        return 2;
    }
}
