/*
 * A view model whose state and event LiveData never get a source or value, and whose lifecycle
 * binding and action dispatch do nothing.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import com.melvinia.beacon.core.presentation.livedata.Event

internal class NoOpViewModel : BaseViewModel() {
    override val states = MediatorLiveData<ViewState>()
    override val events = MediatorLiveData<Event<ViewEvent>>()
    override fun bindLifecycle(lifecycleOwner: LifecycleOwner) {}
    override fun dispatch(action: Action) {}
}
