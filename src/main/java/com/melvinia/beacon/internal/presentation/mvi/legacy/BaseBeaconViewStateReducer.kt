/*
 * Keeps a reducer's view state in a LiveData and sends view events through an event channel,
 * leaving reduce to subclasses; getState falls back to the default state before any state is set.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.core.presentation.livedata.EventChannel

abstract class BaseBeaconViewStateReducer : ViewStateReducer, DefaultLifecycleObserver {

    override val stateLiveData = MutableLiveData<ViewState>()
    override val eventChannel = EventChannel<ViewEvent>()

    override fun dispatchEvent(viewEvent: ViewEvent) {
        eventChannel.dispatch(viewEvent)
    }

    override fun setState(viewState: ViewState) {
        stateLiveData.value = viewState
    }

    fun getState(): ViewState = stateLiveData.value ?: defaultState

    override val defaultState: ViewState get() = ViewState.Idle

    fun emitEvent(viewEvent: ViewEvent) {
        eventChannel.emit(viewEvent)
    }

    /**
     * postValue hands the state to the main thread, so unlike setState this can be called off it,
     * though an immediate getState may still return the old state.
     */
    fun emitState(viewState: ViewState) =
        stateLiveData.postValue(viewState)
}
