package me.lannono.cetscore.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DrawableManager {

    /**
     * Loads the image at the URL on a worker thread and sets it on the ImageView on the thread
     * that called this, the UI thread. A failed load leaves the ImageView as it is.
     */
    public void fetchDrawableOnThread(final String url, final ImageView imageView) {
        final Handler handler = new Handler();
        new Thread() {
            @Override
            public void run() {
                try {
                    InputStream is = new URL(url).openStream();
                    final Drawable drawable;
                    try {
                        drawable = Drawable.createFromStream(is, url);
                    } finally {
                        is.close();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageDrawable(drawable);
                        }
                    });
                } catch (IOException e) {
                    AppLogger.printStackTrace(e);
                }
            }
        }.start();
    }
}
