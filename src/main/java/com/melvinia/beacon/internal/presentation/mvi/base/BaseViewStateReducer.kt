/*
 * Holds a view's state and one-shot events as LiveData, and subclasses build their reduce logic on
 * top of it. States pushed through postState or pushStateImmediate land in a MediatorLiveData
 * wrapped as RestorableViewState, while events go through an EventChannel. StateViewModel observes
 * viewStates and viewEvents and re-exposes them to the view.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.distinctUntilChanged
import com.melvinia.beacon.core.presentation.livedata.Event
import com.melvinia.beacon.core.presentation.livedata.EventChannel
import kotlin.coroutines.CoroutineContext

internal abstract class BaseViewStateReducer<A, S : Any, E : Any> :
    ViewStateReducer<A, S, E>,
    DefaultLifecycleObserver {

    private val states = MediatorLiveData<RestorableViewState<S>>()
    private val events = EventChannel<E>()

    /**
     * Each read builds a new wrapper that skips a value equal to the previous one; since
     * RestorableViewState is a data class, the same state with restoring changed from true to
     * false still passes.
     */
    open val viewStates: LiveData<RestorableViewState<S>>
        get() = states.distinctUntilChanged()

    open val viewEvents: LiveData<Event<E>>
        get() = events.observe()

    override fun handleEvent(viewEvent: E) {
        events.send(viewEvent)
    }

    fun postEvent(viewEvent: E) =
        ViewStateReducer.ViewStateReducerHelper.postEvent(this, viewEvent)

    suspend fun postEventSuspend(viewEvent: E, context: CoroutineContext) =
        ViewStateReducer.ViewStateReducerHelper.postEventSuspend(this, viewEvent, context)

    fun postState(viewState: S) =
        ViewStateReducer.ViewStateReducerHelper.postState(this, viewState)

    suspend fun postStateSuspend(viewState: S, context: CoroutineContext) =
        ViewStateReducer.ViewStateReducerHelper.postStateSuspend(this, viewState, context)

    override fun pushStateImmediate(viewState: S, restoring: Boolean) {
        // LiveData.setValue must run on the main thread, so postStateSuspend can switch context
        // before this runs.
        states.value = RestorableViewState(viewState, restoring)
    }

    open fun currentState(): S {
        // Falls back to initialState() until the first push, so this never returns null.
        return states.value?.viewState ?: initialState()
    }
}
