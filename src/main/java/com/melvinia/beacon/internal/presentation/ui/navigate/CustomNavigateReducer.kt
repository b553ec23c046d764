package com.melvinia.beacon.internal.presentation.ui.navigate

import com.melvinia.beacon.core.domain.feature.navigate.NavigateStateStore
import com.melvinia.beacon.internal.presentation.mvi.legacy.Action
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState

internal object Navigate : Action

/** Where to go, e.g. "article:<id>" or "ask". */
internal data class NavigateTo(val destination: String) : ViewEvent

/** Sends the screen to the destination set before the help centre opened, if any; once. */
internal class CustomNavigateReducer(
    private val navigateStateStore: NavigateStateStore
) : BaseBeaconViewStateReducer() {
    override fun reduce(action: Action, state: ViewState) {
        if (action == Navigate) {
            navigateStateStore.take()?.let { dispatchEvent(NavigateTo(it)) }
        }
    }
}
