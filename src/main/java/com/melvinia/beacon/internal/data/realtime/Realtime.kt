/*
 * Names the realtime events the chat understands and the payload shapes of events that carry a
 * user; handlers get the raw event name and JSON string.
 */
package com.melvinia.beacon.internal.data.realtime

import com.melvinia.beacon.internal.data.remote.chat.UserApi

/** Realtime events by their name on the wire; events a client triggers carry the "client-" prefix. */
enum class EventType(val eventName: String) {
    MESSAGE_ADDED("message-added"),
    MESSAGE_UPDATED("message-updated"),
    EVENT_ADDED("event-added"),
    CHAT_ENDED("chat-ended"),
    CUSTOMER_INACTIVE("customer-inactive"),
    AGENT_JOINED("agent-joined"),
    USER_TYPING("client-user-typing"),
    USER_STOPPED_TYPING("client-user-stopped-typing");

    companion object {
        /**
         * Returns null for any unknown name; the repository logs and ignores those.
         */
        fun from(eventName: String): EventType? = values().firstOrNull { it.eventName == eventName }
    }
}

data class RealTimeEventUserWrapper(val user: UserApi)

/**
 * Typing events nest the user one level deeper than agent-joined: data.user instead of user.
 */
data class RealTimeEventWithUserApiWrapper(val data: RealTimeEventUserWrapper)

interface RealtimeEventHandler {
    fun handleEvent(eventName: String, data: String)
}
