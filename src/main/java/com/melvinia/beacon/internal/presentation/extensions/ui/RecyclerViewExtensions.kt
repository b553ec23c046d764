/*
 * Smoothly scrolls a list to its visual end, but only when it uses a LinearLayoutManager or a
 * subclass and has at least one item; otherwise nothing happens.
 */
package com.melvinia.beacon.internal.presentation.extensions.ui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal fun RecyclerView.scrollToEnd() {
    (layoutManager as? LinearLayoutManager)?.let {
        val itemCount = it.itemCount
        if (itemCount > 0) {
            // In a reversed layout, position 0 is drawn at the end.
            if (it.reverseLayout) {
                smoothScrollToPosition(0)
            } else {
                smoothScrollToPosition(itemCount - 1)
            }
        }
    }
}
