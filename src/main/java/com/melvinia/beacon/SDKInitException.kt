/*
 * Logs its message at construction: each piece from ArrowLogMessageWrapper.wrap becomes a Timber
 * warning, even if never thrown.
 */
package com.melvinia.beacon

import com.melvinia.beacon.internal.core.util.ArrowLogMessageWrapper
import timber.log.Timber

class SDKInitException(s: String) : IllegalStateException(s) {

    init {
        logDeveloperError(s)
    }

    fun logDeveloperError(msg: String) {
        ArrowLogMessageWrapper().wrap(msg).forEach {
            Timber.w(it)
        }
    }
}
