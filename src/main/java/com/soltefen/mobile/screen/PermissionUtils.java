/*
 * Picks a permission checker by platform level and implements both variants. On Android 6.0 and
 * newer the runtime checker asks the context and sends requests through the top activity of the
 * shared ViewStack. On older releases permissions cannot be requested at runtime, so the legacy
 * checker only queries the package manager. Both checkers log each check result.
 */
package com.soltefen.mobile.screen;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

public class PermissionUtils {

    public static final Logger logger = LogFactory.getLogger(PermissionUtils.class);

    public static Logger getLogger() {
        return logger;
    }

    public static PermissionChecker createPermissionChecker(Context context) {
        PermissionChecker permissionChecker;
        // Runtime permission requests and Context.checkSelfPermission exist from API level 23 (M)
        // onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionChecker = new RuntimePermissionChecker(context, ViewStack.getInstance());
        } else {
            permissionChecker = new LegacyPermissionChecker(context);
        }
        return permissionChecker;
    }

    public static class LegacyPermissionChecker implements PermissionChecker {

        public Context context;

        public LegacyPermissionChecker(Context context) {
            this.context = context;
        }

        @Override
        public boolean requestPermission(String permission) {
            // Permissions cannot be requested at runtime here; report whether it is granted
            return hasPermission(permission);
        }

        @Override
        public boolean hasPermission(String permission) {
            boolean checkPermissionResult;
            try {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    // Checks the grant for this app's own package name.
                    checkPermissionResult = packageManager.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
                } else {
                    checkPermissionResult = false;
                }
            } catch (NullPointerException e) {
                // A null context surfaces here as a NullPointerException and is reported as not
                // granted.
                getLogger().log('e', "exception %s when trying to check for permission %s access", e.getMessage(), permission);
                checkPermissionResult = false;
            }
            getLogger().log('i', "Permission %s supported %b", permission, checkPermissionResult);
            return checkPermissionResult;
        }
    }

    public static class RuntimePermissionChecker implements PermissionChecker {

        public Context context;
        public ViewStack viewStack;

        public RuntimePermissionChecker(Context context, ViewStack viewStack) {
            this.context = context;
            this.viewStack = viewStack;
        }

        @Override
        public boolean requestPermission(String permission) {
            // A request needs an activity; with none on the view stack nothing is asked and false
            // is returned.
            Activity activity = viewStack.getTopActivity();
            if (activity != null) {
                activity.requestPermissions(new String[]{permission}, 0);
                // True means the request was sent, not that it was granted; the answer arrives
                // later through the activity's permission result callback with request code 0.
                return true;
            }
            return false;
        }

        @Override
        public boolean hasPermission(String permission) {
            boolean permissionGranted = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            getLogger().log('i', "Permission %s supported %b", permission, permissionGranted);
            return permissionGranted;
        }
    }

}
