/*
 * Collapses or expands an AppBarLayout, always animating the change.
 */
package com.melvinia.beacon.internal.presentation.extensions.ui

import com.google.android.material.appbar.AppBarLayout

internal fun AppBarLayout.collapse() {
    setExpanded(false, true)
}

internal fun AppBarLayout.expand() {
    setExpanded(true, true)
}
