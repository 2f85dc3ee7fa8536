/*
 * Builds one ReactNativeHost per application instance and hands it to React Native, which asks it
 * whether debug support is on and which native packages to load.
 */
package com.draronix.mobile.ui.bsd.us;

import android.app.Application;

import com.draronix.mobile.ui.NativeModules.InMobilePackage.InMobilePackage;
import com.draronix.mobile.ui.NativeModules.SNMP.SNMPPackage;
import com.draronix.mobile.ui.bsd.us.NativeModues.FBSDK.FacebookSDKPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The application Android starts; its ReactNativeHost hands the app's packages to React Native.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support follows the build type: on in debug builds, off in release builds.
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Each call returns a new list of new package instances: the InMobile, SNMP and
            // Facebook SDK modules.
            return Arrays.<ReactPackage>asList(
                    new InMobilePackage(),
                    new SNMPPackage(),
                    new FacebookSDKPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
