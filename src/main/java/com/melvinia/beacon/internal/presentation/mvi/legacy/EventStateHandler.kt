package com.melvinia.beacon.internal.presentation.mvi.legacy

/**
 * Receives view events and view states; both handlers do nothing by default.
 */
internal interface EventStateHandler {

    /**
     * Implementers override only what they need; anything else is ignored.
     */
    fun handleEvent(event: ViewEvent) {
    }

    fun handleState(state: ViewState) {
    }
}
