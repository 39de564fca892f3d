/*
 * Colours an activity's status bar; the flag makes the window draw the system bars itself, which
 * setStatusBarColor needs (API 21 and up).
 */
package calnorex.abeasy.utils;

import android.app.Activity;
import android.view.WindowManager;

public class StatusBarUtils {
    /**
     * Colours the status bar of the activity
     */
    public static void setColor(Activity activity, int color) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(color);
    }
}
