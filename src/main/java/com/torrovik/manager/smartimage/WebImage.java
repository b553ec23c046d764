package com.torrovik.manager.smartimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An image at a URL. getBitmap downloads it (call it off the main thread) and keeps recent images
 * in memory.
 */
public class WebImage {
    private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    private final String mUrl;

    public WebImage(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Null when the URL is empty or the image can't be fetched or decoded.
     */
    public Bitmap getBitmap() {
        if (mUrl == null || mUrl.length() == 0) return null;

        Bitmap bitmap = sCache.get(mUrl);
        if (bitmap != null) return bitmap;

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            try (InputStream in = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            bitmap = null;
        } finally {
            if (connection != null) connection.disconnect();
        }

        if (bitmap != null) sCache.put(mUrl, bitmap);
        return bitmap;
    }
}
