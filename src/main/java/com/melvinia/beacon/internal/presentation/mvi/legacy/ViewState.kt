/*
 * Defines the states a view can be in; creating any Error, FatalError included, logs its exception
 * through Timber at once.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import com.melvinia.beacon.SDKInitException
import timber.log.Timber

interface ViewState {

    object Empty : ViewState
    object Idle : ViewState
    object Loading : ViewState
    object Loaded : ViewState
    open class Error(
        val exception: Throwable
    ) : ViewState {
        init {
            Timber.e(exception)
        }

        fun isSdkInitException(): Boolean = exception is SDKInitException
    }

    class FatalError(error: Throwable) : Error(error)
}
