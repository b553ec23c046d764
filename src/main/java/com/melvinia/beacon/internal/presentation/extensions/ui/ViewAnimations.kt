/*
 * View helpers for unit conversion, a light-or-dark color test, visibility changes, fade
 * animations, dp margins, throttled clicks, snackbars and the soft keyboard. Conversions use the
 * system display density, not the view's context. Visibility helpers and animations share each
 * view's alpha and visibility: show() also restores alpha to 1, fadeOut ends by hiding the view,
 * and fadeIn and crossfade start at alpha 0 and end fully visible.
 */
package com.melvinia.beacon.internal.presentation.extensions.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.inputmethod.InputMethodManager
import androidx.annotation.ColorInt
import com.google.android.material.snackbar.Snackbar
import com.melvinia.beacon.internal.presentation.common.TriggerThrottler

/**
 * Both conversions truncate toward zero: at density 2.75, 10.dpToPx() gives 27, and 27.pxToDp()
 * gives 9.
 */
internal fun Int.pxToDp(): Int =
    (this / Resources.getSystem().displayMetrics.density).toInt()

internal fun Int.dpToPx(): Int =
    (this * Resources.getSystem().displayMetrics.density).toInt()

internal fun isColorLight(@ColorInt color: Int): Boolean {
    // This is a weighted, rounded sum of the channels: white gives 790*255/1000 = 201, so it is
    // light; pure green gives 133, below 138, so it is dark.
    val y = Math.rint((219.0 * Color.red(color) +
            522.0 * Color.green(color) +
            49.0 * Color.blue(color)) / 1000.0)
    return y >= 138
}

internal fun View.show(visible: Boolean) {
    if (visible) {
        show()
    } else {
        hide()
    }
}

internal fun View.show() {
    visibility = View.VISIBLE
    opaque()
}

internal fun View.opaque() {
    alpha = 1f
}

internal fun View.hide() {
    visibility = View.GONE
}

internal fun View.invisible() {
    visibility = View.INVISIBLE
}

internal fun View.crossfade(
    hiding: View,
    makeHidingInvisible: Boolean,
    startDelay: Long
) {
    val duration = context.resources.getInteger(android.R.integer.config_shortAnimTime)
        .toLong()

    alpha = 0f
    visibility = View.VISIBLE

    // setListener(null) clears any listener an earlier call left on this view's animator, so that
    // listener does not run for this fade.
    animate()
        .alpha(1f)
        .setStartDelay(startDelay)
        .setDuration(duration)
        .setListener(null)

    // This runs on both end and cancel, so hiding leaves the screen even if its fade is
    // interrupted; INVISIBLE keeps its layout space and GONE does not.
    val onFinished = {
        if (makeHidingInvisible) {
            hiding.invisible()
        } else {
            hiding.hide()
        }
    }

    hiding
        .animate()
        .alpha(0f)
        .setStartDelay(startDelay)
        .setDuration(duration)
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator?) {
                onFinished.invoke()
            }

            override fun onAnimationEnd(animation: Animator) {
                onFinished.invoke()
            }
        })
}

internal fun View.margin(
    left: Int? = null,
    top: Int? = null,
    right: Int? = null,
    bottom: Int? = null
) {
    // Values are in dp and are converted; a null side keeps its current margin, and views without
    // margin params are left unchanged.
    if (layoutParams is ViewGroup.MarginLayoutParams) {
        (layoutParams as ViewGroup.MarginLayoutParams).apply {
            left?.let {
                leftMargin = it.dpToPx()
            }
            top?.let {
                topMargin = it.dpToPx()
            }
            right?.let {
                rightMargin = it.dpToPx()
            }
            bottom?.let {
                bottomMargin = it.dpToPx()
            }
        }
    }
}

internal fun View.throttledClick(intervalMs: Long = 1000L, action: (View) -> Unit) {
    setOnClickListener(ThrottledClickListener(this, TriggerThrottler(intervalMs), action))
}

internal fun View.snack(message: String, duration: Int = Snackbar.LENGTH_LONG) {
    Snackbar.make(this, message, duration).show()
}

internal fun View.fadeOut(
    duration: Long? = null,
    startDelay: Long = 0L,
    makeInvisible: Boolean = false,
    onEnd: (() -> Unit)? = null
): ViewPropertyAnimator? {
    // A null duration falls back to the system short animation time.
    val animDuration = duration ?: context.resources.getInteger(
        android.R.integer.config_shortAnimTime
    ).toLong()

    // An already GONE view is not animated, onEnd is not called, and null is returned; INVISIBLE
    // views still animate.
    if (visibility == View.GONE) return null

    alpha = 1f

    // onEnd runs before the visibility change, on both end and cancel.
    val onFinished = {
        onEnd?.invoke()
        if (makeInvisible) {
            invisible()
        } else {
            hide()
        }
    }

    return animate()
        .setStartDelay(startDelay)
        .alpha(0f)
        .setDuration(animDuration)
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator?) {
                onFinished.invoke()
            }

            override fun onAnimationEnd(animation: Animator) {
                onFinished.invoke()
            }
        })
}

internal fun View.fadeIn(
    doFadeIn: Boolean = true,
    duration: Long? = null,
    startDelay: Long = 0L,
    translationY: Float = 0F
) {
    val animDuration = duration ?: context.resources.getInteger(
        android.R.integer.config_shortAnimTime
    ).toLong()

    // With doFadeIn false, the view is hidden at once without animating.
    if (doFadeIn) {
        alpha = 0f
        visibility = View.VISIBLE
        // A non-zero translationY moves the view down first and then animates it back by the same
        // amount, so with 40f it starts 40 px lower and ends at its original position.
        if (translationY != 0F) y += translationY

        animate()
            .setStartDelay(startDelay)
            .alpha(1f)
            .translationYBy(-(translationY))
            .setDuration(animDuration)
            .setListener(null)
            .setListener(object : AnimatorListenerAdapter() {
                // Both end and cancel call show(), which leaves the view VISIBLE at full alpha.
                override fun onAnimationCancel(animation: Animator?) {
                    show()
                }

                override fun onAnimationEnd(animation: Animator) {
                    show()
                }
            })
    } else {
        hide()
    }
}

internal fun View.showKeyboard() {
    val inputMethodManager =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

internal fun View.hideKeyboard() {
    val inputMethodManager =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    // This uses the view's window token, which is null while the view is detached.
    inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
}
