/*
 * Pairs a state with whether it came from a saved Bundle.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

data class RestorableViewState<S : Any>(
    val viewState: S,
    val restoringState: Boolean = false
)
