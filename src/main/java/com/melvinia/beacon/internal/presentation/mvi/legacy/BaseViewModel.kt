package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.melvinia.beacon.core.presentation.livedata.Event

/** What a screen asks its reducer to do. */
interface Action

/** A one-time effect a reducer sends to its screen. */
interface ViewEvent

internal abstract class BaseViewModel : ViewModel() {
    abstract val states: MediatorLiveData<ViewState>
    abstract val events: MediatorLiveData<Event<ViewEvent>>
    abstract fun bindLifecycle(lifecycleOwner: LifecycleOwner)
    abstract fun dispatch(action: Action)
}
