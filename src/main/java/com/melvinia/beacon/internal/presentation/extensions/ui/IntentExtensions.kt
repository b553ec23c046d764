/*
 * Reads a direct-reply text or a string extra from an Intent, giving null or an empty string when
 * the value is absent.
 */
package com.melvinia.beacon.internal.presentation.extensions.ui

import android.content.Intent
import androidx.core.app.RemoteInput

internal fun Intent.getDirectReplyMessage(extraKey: String): CharSequence? {
    return RemoteInput.getResultsFromIntent(this)?.getCharSequence(extraKey)
}

internal fun Intent.getStringExtraOrEmpty(extraKey: String): String {
    return getStringExtra(extraKey).orEmpty()
}
