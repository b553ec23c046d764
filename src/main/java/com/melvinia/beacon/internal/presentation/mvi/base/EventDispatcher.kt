/*
 * Defines the single entry point for view events, plus helpers that call it either directly or,
 * from a coroutine, inside a given context, suspending until handleEvent returns.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

internal interface EventDispatcher<E : Any> {
    fun handleEvent(viewEvent: E)

    object EventDispatcherHelper {
        fun <E : Any> postEvent(dispatcher: EventDispatcher<E>, viewEvent: E) {
            dispatcher.handleEvent(viewEvent)
        }

        suspend fun <E : Any> postEventSuspend(
            dispatcher: EventDispatcher<E>,
            viewEvent: E,
            context: CoroutineContext
        ) {
            withContext(context) {
                dispatcher.handleEvent(viewEvent)
            }
        }
    }
}
