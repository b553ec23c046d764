/*
 * Wraps an animated vector drawable as a no-argument function that starts it.
 */
package com.melvinia.beacon.internal.presentation.extensions.ui

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

internal class AnimatedVectorStartReference(private val drawable: AnimatedVectorDrawableCompat) : () -> Unit {
    override fun invoke() = drawable.start()
}
