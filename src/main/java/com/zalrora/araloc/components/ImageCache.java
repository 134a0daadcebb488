/*
 * Keeps one shared, thread-safe table of downloaded bitmaps keyed by URL and fills it in the
 * background. getInstance must run first, because its constructor creates the thread pool and
 * display metrics that attemptAsyncLoad and the loaders use. Each AsyncBitmapLoader downloads and
 * decodes an image, stores it, shrinks it to a thumbnail and then posts a message. The
 * postToScreen handler reads the thumbnail back from the table and shows it on the view.
 */
package com.zalrora.araloc.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.zalrora.araloc.data.ImageLoadData;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageCache {
    public static final int ASYNC_LOAD = 1;
    /**
     * Static and taken from the first Context passed to getInstance; it turns 100dp into pixels
     * for the thumbnail width.
     */
    private static DisplayMetrics dm;
    private static ImageCache instance;
    private static ExecutorService async_threads;
    private static final int NUMBER_OF_THREADS = 5;
    private ConcurrentHashMap<String, Bitmap> image_table;

    private ImageCache(Context c) {
        image_table = new ConcurrentHashMap<String, Bitmap>();
        async_threads = Executors.newFixedThreadPool(NUMBER_OF_THREADS);
        dm = c.getResources().getDisplayMetrics();
    }

    /**
     * Both instance and async_threads are null until getInstance has run.
     */
    public static void attemptAsyncLoad(ImageLoadData o) {
        async_threads.submit(instance.new AsyncBitmapLoader(o));
    }

    /**
     * Only the first call's Context is used; later calls return the same object and ignore their
     * argument.
     */
    public static ImageCache getInstance(Context c) {
        if (instance != null) return instance;
        instance = new ImageCache(c);
        return instance;
    }

    public void addImage(String key, Bitmap img) {
        image_table.putIfAbsent(key, img);
    }

    public Bitmap getImage(String key) {
        return image_table.get(key);
    }

    private class AsyncBitmapLoader implements Runnable {
        ImageLoadData obj;

        AsyncBitmapLoader(ImageLoadData photoToLoad) {
            obj = photoToLoad;
        }

        public void run() {
            try {
                URL img_value = new URL(obj.url);
                InputStream content = (InputStream) img_value.getContent();
                Bitmap bitmap = BitmapFactory.decodeStream(content);
                content.close();
                // putIfAbsent returns null only when the URL had no entry yet, so when the same
                // URL is loaded twice only the first loader scales and posts; the later one drops
                // its bitmap.
                if (image_table.putIfAbsent(obj.url, bitmap) == null) {
                    //Scale the image down to a 100dp wide thumbnail
                    float dp_width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, dm);
                    // The width factor is applied to both axes, which keeps the aspect ratio; at
                    // density 2.0, 100dp is 200px, so an 800px-wide image gets a factor of 0.25.
                    float scale_factor = dp_width / bitmap.getWidth();
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale_factor, scale_factor);
                    Bitmap resizedThumbnail = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    image_table.replace(obj.url, resizedThumbnail);
                    postToScreen.sendMessage(postToScreen.obtainMessage(0, obj));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * A Handler built without a Looper runs handleMessage on the looper thread that created this
     * object.
     */
    Handler postToScreen = new Handler() {
        public void handleMessage(Message msg) {
            ImageLoadData vals = (ImageLoadData) msg.obj;
            Bitmap bmp = getImage(vals.url);
            if (bmp != null) {
                //Only apply the image if the view still belongs to this url
                if (vals.image.getTag().equals(vals.url)) {
                    vals.image.setImageBitmap(bmp);
                    vals.image.setVisibility(View.VISIBLE);
                    // The list is redrawn only when its first visible row is position 0 or 1.
                    if (vals.lv.getFirstVisiblePosition() <= 1)
                        vals.lv.invalidateViews();
                    vals.image.invalidate();
                }
            }
        }
    };

}
