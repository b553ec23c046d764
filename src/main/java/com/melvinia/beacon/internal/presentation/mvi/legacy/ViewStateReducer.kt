/*
 * Contract for turning an action plus the current state into new states, published through
 * stateLiveData, with postState as shorthand for setState.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData

interface ViewStateReducer : ViewEventSource, LifecycleObserver {

    fun reduce(action: Action, state: ViewState)
    fun setState(state: ViewState)

    val stateLiveData: LiveData<ViewState>
    val defaultState: ViewState

    fun ViewState.postState() = setState(this)
}
