/*
 * Loads a network image into an ImageView through Glide, from one lazily created shared instance.
 * Images are cropped to fill the view and cached on disk, and the woniu picture shows while
 * loading and when the load fails.
 */
package calnorex.abeasy.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import calnorex.abeasy.R;

/**
 * 异步加载网络图片
 */
public class AsyncImageLoader {

    private static AsyncImageLoader mInstance;

    private AsyncImageLoader() {
    }

    /**
     * Synchronized so that two first calls on different threads cannot each create an instance.
     */
    public static synchronized AsyncImageLoader getInstace() {
        if (mInstance == null) {
            mInstance = new AsyncImageLoader();
        }
        return mInstance;
    }

    public void loadimage(Context context, String url, ImageView imageView) {
        Glide.with(context)
                .load(url)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.woniu)
                .error(R.mipmap.woniu)
                .into(imageView);
    }
}
