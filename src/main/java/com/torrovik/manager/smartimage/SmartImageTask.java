package com.torrovik.manager.smartimage;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads a WebImage on a background thread and hands the bitmap (null on failure) to the main
 * thread.
 */
public class SmartImageTask implements Runnable {
    public interface OnCompleteListener {
        void onComplete();
    }

    interface OnBitmapListener {
        void onBitmap(Bitmap bitmap);
    }

    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(4);
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final WebImage mImage;
    private final OnBitmapListener mListener;
    private volatile boolean mCancelled;

    SmartImageTask(WebImage image, OnBitmapListener listener) {
        mImage = image;
        mListener = listener;
    }

    void start() {
        sExecutor.execute(this);
    }

    void cancel() {
        mCancelled = true;
    }

    @Override
    public void run() {
        final Bitmap bitmap = mImage.getBitmap();
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mCancelled) mListener.onBitmap(bitmap);
            }
        });
    }
}
