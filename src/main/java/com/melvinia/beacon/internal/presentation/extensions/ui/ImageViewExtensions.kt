/*
 * ImageView helpers that set tinted drawables, start and stop animated vector drawables, and load
 * avatar images with Glide. A looping animation restarts by posting a start call to the view from
 * its end callback.
 */
package com.melvinia.beacon.internal.presentation.extensions.ui

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.melvinia.beacon.ui.R

internal fun ImageView.setTintedImageDrawable(
    @DrawableRes drawableResId: Int,
    @ColorInt tintColor: Int
) {
    // If the resource can't be resolved, the current image stays as it is.
    AppCompatResources.getDrawable(context, drawableResId)?.let {
        it.tint(tintColor)
        setImageDrawable(it)
    }
}

@Suppress("SsDuplicateCode")
internal fun ImageView.startVectorDrawableAnimation(
    @DrawableRes drawableResId: Int,
    doLoop: Boolean
) {

    // If the resource can't be inflated, ref is null, so the view is cleared and no animation
    // starts.
    val ref = AnimatedVectorDrawableCompat.create(context, drawableResId)?.also {
        if (doLoop) {
            val cb = object : Animatable2Compat.AnimationCallback() {
                override fun onAnimationEnd(drawable: Drawable?) {
                    // The restart is posted rather than called inside onAnimationEnd, so it runs
                    // after the end notification returns.
                    this@startVectorDrawableAnimation.post(
                        CallbackRunnable(AnimatedVectorStartReference(it))
                    )
                }
            }
            it.registerAnimationCallback(cb)
        }
    }
    setImageDrawable(ref)
    ref?.start()
}

internal fun ImageView.stopVectorDrawableAnimation(stopAnimation: Boolean) {
    (drawable as? AnimatedVectorDrawableCompat)?.apply {
        // Clearing the Drawable.Callback detaches the drawable from the view so it no longer
        // invalidates it; the view is hidden only when stopAnimation is true.
        callback = null
        stop()
    }
    if (stopAnimation) hide()
}

internal fun ImageView.loadAvatarImage(
    imageUrl: String,
    target: DrawableImageViewTarget
) {
    // The view supplies only the context. The image loads into the given target, showing white
    // while loading, with no fade, center-cropped.
    Glide
        .with(context)
        .load(imageUrl)
        .placeholder(R.color.hs_beacon_white)
        .dontAnimate()
        .apply(RequestOptions().centerCrop())
        .into(target)
}
