/*
 * Defines the MVI view model contract: actions come in through dispatch, states and one-shot
 * events go out as MediatorLiveData, and observe binds to a lifecycle owner.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.melvinia.beacon.core.presentation.livedata.Event
import kotlin.coroutines.cancellation.CancellationException

internal abstract class BaseViewModel<A, S : Any, E : Any> : ViewModel() {
    abstract fun observe(lifecycleOwner: LifecycleOwner)
    abstract fun dispatch(action: A)
    abstract fun getEvents(): MediatorLiveData<Event<E>>
    abstract fun getStates(): MediatorLiveData<RestorableViewState<S>>
}

/**
 * An event that carries a failure; a cancelled job is not counted as an error.
 */
internal class ErrorEvent<T>(content: T, val error: Throwable) : Event<T>(content) {
    /**
     * A CancellationException does not count, so a cancelled job reports no error.
     */
    fun hasError(): Boolean = error !is CancellationException
}
