/*
 * Bitmap helpers for showing images with rounded corners.
 */
package calnorex.abeasy.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 图片工具
 */
public class ImageUtil {

    /**
     * 圆角图片: the corners are rounded to half the shorter side, so a square image becomes round.
     */
    public static Bitmap getRoundCornerBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // ARGB_8888 keeps an alpha channel, which the transparent corners need.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, width, height);
        // Example: a 100x60 bitmap gets radius 30, so its short sides become half circles; an
        // 80x80 bitmap gets 40, a full circle.
        float radius = Math.min(width, height) / 2f;
        // The rounded rectangle is drawn first as a mask on the empty output.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        // With SRC_IN, the bitmap drawn next keeps its pixels only where the mask is opaque, so
        // the pixels outside the corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
