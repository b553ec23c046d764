/*
 * Both public methods funnel into start and differ only in the cache flag. Each call makes one
 * Glide request into the fixed ImageView. The caller's callbacks run with onStarted first, then
 * success or failure as Glide's listener reports them.
 */
package com.melvinia.beacon.internal.presentation.common

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Loads an image url into the view and reports start, success and failure. The fallback load skips
 * the caches, so a retry fetches the image again.
 */
internal class ImageViewLoader(private val imageView: ImageView) {

    fun load(imageUrl: String, onLoadSuccess: () -> Unit, onLoadError: () -> Unit, onLoadStarted: () -> Unit) =
        start(imageUrl, false, onLoadSuccess, onLoadError, onLoadStarted)

    fun loadFallback(imageUrl: String, onLoadSuccess: () -> Unit, onLoadError: () -> Unit, onLoadStarted: () -> Unit) =
        start(imageUrl, true, onLoadSuccess, onLoadError, onLoadStarted)

    private fun start(url: String, skipCache: Boolean, onSuccess: () -> Unit, onError: () -> Unit, onStarted: () -> Unit) {
        // onStarted runs synchronously before the request is built, so the caller can show loading
        // UI before any Glide callback arrives.
        onStarted()
        // With skipCache true the memory cache is skipped and DiskCacheStrategy.NONE is used, so
        // nothing is read from or written to disk. With false, Glide's memory cache and AUTOMATIC
        // disk strategy apply.
        Glide.with(imageView)
            .load(url)
            .skipMemoryCache(skipCache)
            .diskCacheStrategy(if (skipCache) DiskCacheStrategy.NONE else DiskCacheStrategy.AUTOMATIC)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    onError()
                    // Returning false lets Glide go on handling the failure on the target as
                    // usual. True would mark it consumed.
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    onSuccess()
                    // Returning false lets Glide still set the drawable on imageView. True would
                    // leave displaying it to the caller.
                    return false
                }
            })
            .into(imageView)
    }
}
