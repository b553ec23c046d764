/*
 * Lets a type send view events, with postEvent as extension shorthand for dispatchEvent.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import com.melvinia.beacon.core.presentation.livedata.EventChannel

interface ViewEventSource {

    val eventChannel: EventChannel<ViewEvent>

    fun dispatchEvent(viewEvent: ViewEvent)

    fun ViewEvent.postEvent() = dispatchEvent(this)
}
