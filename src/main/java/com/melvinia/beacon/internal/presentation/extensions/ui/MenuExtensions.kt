/*
 * Tints each menu item's icon with one color, mutating it first so other users of the same
 * drawable keep their color; items without an icon are skipped.
 */
package com.melvinia.beacon.internal.presentation.extensions.ui

import android.view.Menu
import androidx.annotation.ColorInt

internal fun Menu.tintItems(@ColorInt color: Int) {
    for (i in 0 until size()) {
        getItem(i).icon?.let {
            it.mutate()
            it.tint(color)
        }
    }
}
