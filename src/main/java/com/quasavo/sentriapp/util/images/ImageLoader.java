/*
 * Provides a single process-wide loader. setBackgroundImage serves a cache hit at once on the
 * caller's thread. On a miss it records the view's wanted key in mPending and posts download to
 * the NonUiHandler worker. The worker caches the decoded bitmap and posts back to the main looper,
 * which applies it only if mPending still maps the view to that key. mCache and mPending are the
 * only state shared between the caller, the worker and the main thread.
 */
package com.quasavo.sentriapp.util.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.S3Object;
import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.util.NonUiHandler;
import com.quasavo.sentriapp.util.Util;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads event snapshots from S3 (with the AWS keys of the paired list) into an ImageView's
 * background, on the shared worker thread, and keeps them in a memory cache by key. List rows are
 * reused, so a finished download is shown only if the view still waits for that key.
 */
public class ImageLoader {
    private static final String TAG = ImageLoader.class.getSimpleName();

    private static ImageLoader sImageLoader = null;

    private final Context mContext;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> mCache;
    /**
     * Weak keys let a view that is no longer referenced drop out. synchronizedMap gives the
     * caller's thread and the main-thread callback one lock.
     */
    private final Map<ImageView, String> mPending =
            Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    private ImageLoader(Context context) {
        // Only the application context is kept, so the singleton does not hold the Activity passed
        // to getInstance.
        mContext = context.getApplicationContext();
        // An eighth of the heap, counted in KB.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Lazily created under the class lock. Later calls ignore their context and return the first
     * instance.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (sImageLoader == null) {
            sImageLoader = new ImageLoader(context);
        }
        return sImageLoader;
    }

    public void setBackgroundImage(final String key, final String bucketId, final String bucketPath,
            final ImageView view) {
        // An empty key or a null view does nothing.
        if (TextUtils.isEmpty(key) || view == null) return;
        Bitmap cached = mCache.get(key);
        if (cached != null) {
            // A cache hit clears any older pending key, so a slower download for that key cannot
            // later overwrite this image.
            mPending.remove(view);
            view.setBackground(new BitmapDrawable(mContext.getResources(), cached));
            return;
        }
        // put replaces the key an earlier request left on a reused view, so only the latest
        // request can land.
        mPending.put(view, key);
        NonUiHandler.getWorker().post(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(bucketId, bucketPath);
                // On failure nothing is cached and the view keeps its current background.
                if (bitmap == null) return;
                // The bitmap is cached even if the view has moved on, so a later request for the
                // same key is a hit.
                mCache.put(key, bitmap);
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Suppose a row asks for "a" and is then reused for "b". When "a" arrives,
                        // mPending holds "b", so "a" is cached but not drawn.
                        if (key.equals(mPending.get(view))) {
                            mPending.remove(view);
                            view.setBackground(new BitmapDrawable(mContext.getResources(), bitmap));
                        }
                    }
                });
            }
        });
    }

    private Bitmap download(String bucketId, String bucketPath) {
        // A null result means no keys are stored. Otherwise index 0 is used as the access id and
        // index 1 as the secret.
        String[] keys = Util.getAwsAccessId(mContext);
        if (keys == null) {
            SLog.w(TAG, "no AWS keys yet");
            return null;
        }
        try {
            AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(keys[0], keys[1]));
            S3Object object = s3.getObject(bucketId, bucketPath);
            InputStream in = object.getObjectContent();
            try {
                // decodeStream returns null for data it cannot decode, which callers treat the
                // same as a failed download.
                return BitmapFactory.decodeStream(in);
            } finally {
                // The stream is closed even when decoding throws.
                in.close();
            }
        } catch (Exception e) {
            SLog.w(TAG, "download " + bucketId + "/" + bucketPath + " failed: " + e.getMessage());
            return null;
        }
    }
}
