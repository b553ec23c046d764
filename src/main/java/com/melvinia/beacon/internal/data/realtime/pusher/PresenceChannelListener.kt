/*
 * Receives presence-channel callbacks from the Pusher client and forwards every non-null event's
 * name and data to RealtimeEventHandler. It records authentication failures in a public flag that
 * PusherManager reads to decide whether to re-authenticate and resets on disconnect. The
 * member-list callbacks are ignored.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.pusher.client.channel.PresenceChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.channel.User

import timber.log.Timber

internal class PresenceChannelListener(
    private val realtimeEventHandler: RealtimeEventHandler
) : PresenceChannelEventListener {

    /**
     * Set by onAuthenticationFailure and cleared again by any received event, so it shows whether
     * the last outcome on this channel was an auth failure.
     */
    var isAuthenticationFailed: Boolean = false

    override fun onSubscriptionSucceeded(channelName: String) =
        Timber.d("Presence onSubscriptionSucceeded $channelName")

    override fun onAuthenticationFailure(message: String, e: Exception) {
        Timber.e(e, "Presence onAuthenticationFailure $message")
        isAuthenticationFailed = true
    }

    override fun onUsersInformationReceived(
        channelName: String?,
        users: Set<User>?
    ) {
        // Do Nothing
    }

    override fun userSubscribed(
        channelName: String?,
        user: User?
    ) {
        // Do Nothing
    }

    override fun userUnsubscribed(
        channelName: String?,
        user: User?
    ) {
        // Do Nothing
    }

    /**
     * A null event is ignored and leaves the flag as it was; a real event counts as proof the
     * channel is authorised.
     */
    override fun onEvent(event: PusherEvent?) {
        event?.let {
            Timber.d("Presence onEvent: ${it.eventName}, ${it.channelName}")
            val eventName = it.eventName
            val data = it.data
            realtimeEventHandler.handleEvent(eventName, data)
            isAuthenticationFailed = false
        }
    }
}
