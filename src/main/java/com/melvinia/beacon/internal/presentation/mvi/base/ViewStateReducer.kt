/*
 * Extends EventDispatcher with the state side of a view. reduce turns an action plus the current
 * state into pushes of new states or events, and pushStateImmediate publishes a state.
 * ViewStateReducerHelper lets callers post either one through the interface, synchronously or
 * inside a coroutine context.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

internal interface ViewStateReducer<A, S : Any, E : Any> : EventDispatcher<E> {
    fun reduce(action: A, state: S)

    /**
     * Pushes the given state immediately.
     */
    fun pushStateImmediate(viewState: S, restoring: Boolean = false)

    /**
     * The initial state of this view, at the beginning.
     */
    fun initialState(): S

    object ViewStateReducerHelper {
        fun <A, S : Any, E : Any> postEvent(
            reducer: ViewStateReducer<A, S, E>,
            viewEvent: E
        ) {
            EventDispatcher.EventDispatcherHelper.postEvent(reducer, viewEvent)
        }

        suspend fun <A, S : Any, E : Any> postEventSuspend(
            reducer: ViewStateReducer<A, S, E>,
            viewEvent: E,
            context: CoroutineContext
        ) {
            EventDispatcher.EventDispatcherHelper.postEventSuspend(reducer, viewEvent, context)
        }

        fun <A, S : Any, E : Any> postState(
            reducer: ViewStateReducer<A, S, E>,
            viewState: S
        ) {
            // restoring stays false here; ViewStateSaver.restore is the caller shown that passes
            // true.
            reducer.pushStateImmediate(viewState)
        }

        suspend fun <A, S : Any, E : Any> postStateSuspend(
            reducer: ViewStateReducer<A, S, E>,
            viewState: S,
            context: CoroutineContext
        ) {
            // Runs the push inside context and returns once it is applied, which lets a coroutine
            // on another thread move the push onto the context the state holder needs.
            withContext(context) {
                reducer.pushStateImmediate(viewState)
            }
        }
    }
}
