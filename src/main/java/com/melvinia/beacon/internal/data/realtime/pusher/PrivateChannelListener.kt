/*
 * Receives private-channel callbacks from the Pusher client and forwards each non-null event to
 * RealtimeEventHandler. Like the presence listener, it keeps an authentication-failure flag that
 * PusherManager checks and clears.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent

import timber.log.Timber

internal class PrivateChannelListener(
    private val realtimeEventHandler: RealtimeEventHandler
) : PrivateChannelEventListener {

    /**
     * Becomes true on an auth failure and false after the next delivered event; PusherManager also
     * resets it on disconnect.
     */
    var isAuthenticationFailed: Boolean = false

    override fun onSubscriptionSucceeded(channelName: String) =
        Timber.d("private onSubscriptionSucceeded $channelName")

    override fun onAuthenticationFailure(message: String, e: Exception) {
        Timber.e(e, "private onAuthenticationFailure $message")
        isAuthenticationFailed = true
    }

    override fun onEvent(event: PusherEvent?) {
        event?.let {
            Timber.d("private onEvent: ${it.eventName}, ${it.channelName}")
            val eventName = it.eventName
            val data = it.data
            realtimeEventHandler.handleEvent(eventName, data)
            isAuthenticationFailed = false
        }
    }
}
