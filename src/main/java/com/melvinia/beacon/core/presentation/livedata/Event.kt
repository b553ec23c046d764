package com.melvinia.beacon.core.presentation.livedata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * A one-time event carried by LiveData: its content is handed out once, so a new observer (e.g.
 * after rotation) does not see it again.
 */
open class Event<out T>(private val content: T) {
    var hasBeenHandled = false
        private set

    fun getContentIfNotHandled(): T? =
        if (hasBeenHandled) null else content.also { hasBeenHandled = true }

    fun peekContent(): T = content
}

/**
 * A stream of one-time events. send/dispatch/publish deliver at once (main thread); emit posts
 * from any thread.
 */
class EventChannel<T> {
    private val events = MutableLiveData<Event<T>>()

    fun send(event: T) {
        events.value = Event(event)
    }

    fun dispatch(event: T) = send(event)

    fun publish(event: T) = send(event)

    fun emit(event: T) = events.postValue(Event(event))

    fun observe(): LiveData<Event<T>> = events

    fun asLiveData(): LiveData<Event<T>> = events
}

/**
 * Calls onEvent only for events not handled yet.
 */
class EventObserver<T>(private val onEvent: (T) -> Unit) : Observer<Event<T>> {
    override fun onChanged(event: Event<T>?) {
        event?.getContentIfNotHandled()?.let(onEvent)
    }
}
