/*
 * Recolors a drawable with a color filter that paints the tint over its non-transparent pixels.
 */
package com.melvinia.beacon.internal.presentation.extensions.ui

import android.graphics.drawable.Drawable
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

/**
 * SRC_ATOP keeps the drawable's alpha, so only its shape is colored; any earlier color filter is
 * replaced.
 */
internal fun Drawable.tint(tintColor: Int) =
    setColorFilter(
        BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
            tintColor,
            BlendModeCompat.SRC_ATOP
        )
    )
