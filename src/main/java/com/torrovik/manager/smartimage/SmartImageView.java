/*
 * Every public setter funnels into the private setImage, which cancels the task kept from the
 * previous call and starts a new SmartImageTask. When that task hands back a bitmap, the view
 * shows it and then calls the optional completion listener.
 */
package com.torrovik.manager.smartimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows an image loaded from a URL. A newer request replaces an older one still
 * loading, so a recycled row shows its latest image.
 */
public class SmartImageView extends ImageView {
    /**
     * The task from the latest setImage call, kept so the next call can cancel it; null before the
     * first call.
     */
    private SmartImageTask mTask;

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageUrl(String url) {
        setImage(new WebImage(url), null);
    }

    public void setImageUrl(String url, SmartImageTask.OnCompleteListener completeListener) {
        setImage(new WebImage(url), completeListener);
    }

    public void setImage(WebImage image) {
        setImage(image, null);
    }

    private void setImage(WebImage image, final SmartImageTask.OnCompleteListener completeListener) {
        if (mTask != null) mTask.cancel();

        mTask = new SmartImageTask(image, new SmartImageTask.OnBitmapListener() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                // A null bitmap leaves whatever the view already shows, but the listener below is
                // still called, so it also runs when no image arrives.
                if (bitmap != null) setImageBitmap(bitmap);
                if (completeListener != null) completeListener.onComplete();
            }
        });
        mTask.start();
    }
}
