/*
 * Thin wrappers over android.util.Log: d logs under the caller's tag, and e always logs under
 * CalnoRex.
 */
package calnorex.abeasy.log;

import android.util.Log;

/**
 * The app's log
 */
public class Logger {
    private static final String TAG = "CalnoRex";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
