package com.melvinia.beacon.internal.presentation.mvi.legacy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Runs a reducer's work on the main thread: Loading first, then what block sets; a failure becomes an Error state.
 */
internal fun BaseBeaconViewStateReducer.load(
    context: CoroutineContext = Dispatchers.Main,
    onError: (Throwable) -> ViewState = { ViewState.Error(it) },
    block: suspend () -> Unit
) = CoroutineScope(SupervisorJob() + context).launch {
    setState(ViewState.Loading)
    try {
        block()
    } catch (e: Exception) {
        setState(onError(e))
    }
}
