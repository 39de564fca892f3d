/*
 * A dialog with no title that holds only a spinning ProgressBar on a transparent window, built and
 * configured by create and returned unshown.
 */
package calnorex.abeasy.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * 加载中的圆形进度框
 */
public class CircleProgressBar extends Dialog {

    public CircleProgressBar(Context context) {
        super(context);
    }

    /**
     * @param cancelable 返回键能否取消
     */
    public static CircleProgressBar create(Context context, boolean cancelable) {
        CircleProgressBar circleProgressBar = new CircleProgressBar(context);
        // requestWindowFeature has to come before setContentView, or Android throws.
        circleProgressBar.requestWindowFeature(Window.FEATURE_NO_TITLE);
        circleProgressBar.setContentView(new ProgressBar(context));
        // A transparent window background leaves only the spinner visible.
        circleProgressBar.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        circleProgressBar.setCancelable(cancelable);
        // Taps outside never dismiss it, whatever cancelable says; cancelable only governs the
        // back key.
        circleProgressBar.setCanceledOnTouchOutside(false);
        return circleProgressBar;
    }
}
