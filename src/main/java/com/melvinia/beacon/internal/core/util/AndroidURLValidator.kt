/*
 * Checks a URL in two steps: first its length against a limit, then its format using Android's
 * URLUtil.
 */
package com.melvinia.beacon.internal.core.util

import android.webkit.URLUtil

internal class AndroidURLValidator : UrlValidator {
    override fun isValid(
        url: String,
        maxLength: Int
    ): Boolean {
        // A URL exactly maxLength characters long passes this check and is then judged by URLUtil
        // alone.
        return if (url.length > maxLength) {
            false
        } else {
            url.let {
                URLUtil.isValidUrl(it)
            }
        }
    }
}
