package com.soltefen.mobile.logging;

import android.util.Log;

/**
 * Writes to android.util.Log under the owner's tag; level is one of d, i, w, e.
 */
public class Logger {

    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void log(char level, String format, Object... args) {
        // Formats at every level. A message holding '%' must go in as an argument, not as the
        // format.
        String message = String.format(format, args);
        switch (level) {
            case 'e':
                Log.e(tag, message);
                break;
            case 'w':
                Log.w(tag, message);
                break;
            case 'i':
                Log.i(tag, message);
                break;
            // Any level other than 'e', 'w' or 'i' logs at debug.
            default:
                Log.d(tag, message);
        }
    }
}
