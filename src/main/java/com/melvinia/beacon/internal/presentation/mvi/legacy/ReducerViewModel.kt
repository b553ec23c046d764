/*
 * Adapts a ViewStateReducer to the view model API: actions go to the reducer with the current
 * state, and the reducer's state and event LiveData are mirrored into this model's
 * MediatorLiveData, which only pass values on while observed.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import com.melvinia.beacon.core.presentation.livedata.Event

internal class ReducerViewModel(
    private val reducer: ViewStateReducer
) : BaseViewModel() {

    override val states = MediatorLiveData<ViewState>()
    override val events = MediatorLiveData<Event<ViewEvent>>()

    init {
        // Seeding the default state keeps states.value non-null, which the forced unwrap in
        // dispatch relies on.
        states.value = reducer.defaultState
        states.addSource(reducer.stateLiveData) { state ->
            // SDK initialisation errors are rethrown instead of being shown as a state
            when (state) {
                is ViewState.Error -> {
                    if (state.isSdkInitException()) {
                        throw state.exception
                    }
                }
            }

            states.value = state
        }
        events.addSource(reducer.eventChannel.asLiveData()) {
            events.value = it
        }
    }

    override fun bindLifecycle(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(reducer)
    }

    override fun dispatch(action: Action) {
        reducer.reduce(action, states.value!!)
    }
}
