/*
 * Passes an image URL and a view to the Universal Image Loader singleton, which takes the URL
 * first; nothing is held here.
 */
package com.seltetor.freemusic.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageUtil {
    /**
     * Hands the URL to the image loader that MainApplication initialises.
     */
    public static void displayImage(ImageView view, String url, ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(url, view, listener);
    }
}
