/*
 * Connects a view to its reducer. It seeds states with the reducer's initial state, mirrors the
 * reducer's viewStates and viewEvents into its own MediatorLiveData, and feeds each dispatched
 * action back to reduce together with the mirrored current state.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import com.melvinia.beacon.core.presentation.livedata.Event

internal class StateViewModel<A, S : Any, E : Any>(
    private val viewName: String,
    private val reducer: BaseViewStateReducer<A, S, E>
) : BaseViewModel<A, S, E>() {

    private val states = MediatorLiveData<RestorableViewState<S>>()
    private val events = MediatorLiveData<Event<E>>()

    init {
        states.value = RestorableViewState(reducer.initialState())
        // MediatorLiveData only follows a source while it has an active observer, so this mirror
        // updates once bind observes states.
        states.addSource(reducer.viewStates) {
            states.value = it
        }
        events.addSource(reducer.viewEvents) {
            // Errors carried by an event are rethrown instead of being delivered
            if (it is ErrorEvent && it.hasError()) throw it.error
            events.value = it
        }
    }

    fun getReducer(): BaseViewStateReducer<A, S, E> {
        return reducer
    }

    override fun observe(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(reducer)
    }

    override fun dispatch(action: A) {
        // The !! holds because init sets a value before any dispatch can run.
        reducer.reduce(action, states.value!!.viewState)
    }

    fun getViewName(): String {
        return viewName
    }

    override fun getEvents(): MediatorLiveData<Event<E>> {
        return events
    }

    override fun getStates(): MediatorLiveData<RestorableViewState<S>> {
        return states
    }
}
