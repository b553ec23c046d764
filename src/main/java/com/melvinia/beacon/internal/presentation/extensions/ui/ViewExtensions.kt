package com.melvinia.beacon.internal.presentation.extensions.ui

import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import com.melvinia.beacon.internal.presentation.common.TriggerThrottler

/** A click listener that lets through at most one click per throttler interval. */
internal class ThrottledClickListener(
    private val view: View,
    private val throttler: TriggerThrottler,
    private val action: (View) -> Unit
) : View.OnClickListener {
    override fun onClick(v: View) = throttler.trigger { action(view) }
}

/** A disabled view is drawn faded. */
internal fun View.setEnabledState(enabled: Boolean) {
    isEnabled = enabled
    alpha = if (enabled) 1f else 0.5f
}

/** Turns web addresses and e-mails in the text into links. */
internal fun TextView.setupLinks() {
    Linkify.addLinks(this, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)
}
