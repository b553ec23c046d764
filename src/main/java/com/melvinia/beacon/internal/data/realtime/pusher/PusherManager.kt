/*
 * Manages the app's Pusher connection and its two chat channels. connect registers a listener for
 * all connection states. Each time the state becomes CONNECTED, a coroutine reads the cached chat
 * envelope, stores the presence and private channel names, and subscribes each channel with its
 * listener and event list. sendTypingEvent and isPresenceChannelReady depend on
 * presenceChannelName, which stays empty until that restore has run. disconnect clears the names
 * and every auth-failure marker. reauthenticateIfNeeded reruns the restore, or reconnects, when
 * the authorizer or either listener has recorded a failure.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.core.common.JsonParser
import com.melvinia.beacon.core.domain.repository.ConfigFetchMode
import com.melvinia.beacon.chat.mapper.ChatRepository
import com.melvinia.beacon.internal.data.realtime.EventType
import com.melvinia.beacon.internal.data.realtime.RealTimeEventUserWrapper
import com.melvinia.beacon.internal.data.realtime.RealTimeEventWithUserApiWrapper
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.internal.presentation.common.TriggerThrottler
import com.pusher.client.Pusher
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

import timber.log.Timber

internal class PusherManager(
    private val chatRepository: ChatRepository,
    private val presenceListener: PresenceChannelListener,
    private val privateListener: PrivateChannelListener,
    private val pusherAuthorizer: PusherAuthorizer,
    private val pusher: Pusher,
    parser: JsonParser,
    ioContext: CoroutineContext = Dispatchers.IO,
    job: Job = Job(),
    private val triggerThrottler: TriggerThrottler = TriggerThrottler(100)
) {

    /**
     * Serialises the customer wrapper sent as the payload of typing events.
     */
    private val jsonAdapter =
        parser.adapterFor(RealTimeEventWithUserApiWrapper::class.java)

    /**
     * Logs any exception thrown inside coroutines launched from coroutineScope, such as a failing
     * cache read in restoreSubscriptions. Without it, the exception would go to the default
     * uncaught-exception handling.
     */
    private val exceptionHandler: CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, throwable -> Timber.e(throwable) }

    private val coroutineScope =
        CoroutineScope(ioContext + exceptionHandler + job)

    /**
     * Both names start empty, are filled only by restoreSubscriptions and are reset to empty by
     * disconnect; an empty presence name makes isPresenceChannelReady false.
     */
    private var privateChannelName = ""
    var presenceChannelName = ""
    /**
     * These event names are bound when the private channel is subscribed, so privateListener only
     * receives these events.
     */
    private val privateEventNames =
        arrayOf(
            EventType.MESSAGE_ADDED.eventName,
            EventType.MESSAGE_UPDATED.eventName,
            EventType.EVENT_ADDED.eventName,
            EventType.CHAT_ENDED.eventName,
            EventType.CUSTOMER_INACTIVE.eventName
        )

    /**
     * Agent join and typing events are bound to the presence channel; sendTypingEvent also
     * triggers two of them on this channel.
     */
    private val presenceEventNames =
        arrayOf(
            EventType.AGENT_JOINED.eventName,
            EventType.USER_TYPING.eventName,
            EventType.USER_STOPPED_TYPING.eventName
        )

    private val connectionListener =
        object : ConnectionEventListener {
            // Only a change to CONNECTED causes any work (a fresh restore of subscriptions); every
            // other state is just logged.
            override fun onConnectionStateChange(connectionStateChange: ConnectionStateChange) {
                Timber.d("State changed to ${connectionStateChange.currentState} from ${connectionStateChange.previousState}")
                when (connectionStateChange.currentState) {
                    ConnectionState.CONNECTED -> onPusherConnected()
                    ConnectionState.DISCONNECTED -> Timber.d("Pusher Disconnected")
                    else -> {
                        Timber.d("Pusher IN_FLIGHT")
                    }
                }
            }

            override fun onError(
                message: String?,
                code: String?,
                e: Exception?
            ) {
                Timber.w(e, "There was a problem connecting! $code : $message")
            }
        }

    /**
     * Subscribes only when the client has no channel object under this name. An existing one,
     * whether or not it has finished subscribing, is left alone and only its state is logged. This
     * keeps repeated restores from subscribing twice.
     */
    private fun subscribePresenceChannel(channelName: String) {
        val presenceChannel = pusher.getPresenceChannel(channelName)
        if (presenceChannel == null) {
            pusher.subscribePresence(
                channelName,
                presenceListener,
                *presenceEventNames
            )
        } else {
            Timber.d(
                "presenceChannel $channelName isSubscribed? ${presenceChannel.isSubscribed}"
            )
        }
    }

    private fun subscribePrivateChannel(channelName: String) {
        val privateChannel = pusher.getPrivateChannel(channelName)
        if (privateChannel == null) {
            pusher.subscribePrivate(
                channelName,
                privateListener,
                *privateEventNames
            )
        } else {
            Timber.d(
                "privateChannel $channelName isSubscribed? ${privateChannel.isSubscribed}"
            )
        }
    }

    private fun isConnected() =
        pusher.connection.state == ConnectionState.CONNECTED

    private fun onPusherConnected() {
        Timber.i(
            "Pusher Connected. Next: authenticate and subscribe to private and presence channels"
        )
        restoreSubscriptions()
    }

    /**
     * Runs on the injected IO context. If the cached envelope is null, nothing is subscribed and
     * the channel names keep their previous values. The presence channel is subscribed before the
     * private one.
     */
    private fun restoreSubscriptions() {
        coroutineScope.launch {
            chatRepository.getChatEnvelope(ConfigFetchMode.CACHE)?.run {
                presenceChannelName = pusherPresence
                privateChannelName = pusherPrivate
                subscribePresenceChannel(presenceChannelName)
                subscribePrivateChannel(privateChannelName)
            }
        }
    }

    /**
     * After this, reauthenticateIfNeeded stays idle until a new failure is recorded.
     */
    private fun clearAuthFailures() {
        pusherAuthorizer.clearFailedTokens()
        presenceListener.isAuthenticationFailed = false
        privateListener.isAuthenticationFailed = false
    }

    fun connect() {
        // ConnectionState.ALL makes every state change reach connectionListener, which is what
        // triggers restoreSubscriptions on CONNECTED.
        pusher.connect(connectionListener, ConnectionState.ALL)
    }

    fun sendTypingEvent(
        customer: UserApi,
        typing: Boolean
    ) {
        // The trigger runs through triggerThrottler rather than directly, so that throttler
        // controls how often typing events actually go out.
        triggerThrottler.trigger {
            // true sends USER_TYPING and false sends USER_STOPPED_TYPING; the customer is wrapped
            // twice and encoded with jsonAdapter.
            val eventType =
                if (typing) EventType.USER_TYPING else EventType.USER_STOPPED_TYPING
            pusher.getPresenceChannel(presenceChannelName).trigger(
                eventType.eventName,
                jsonAdapter.toJson(
                    RealTimeEventWithUserApiWrapper(RealTimeEventUserWrapper(customer))
                )
            )
        }
    }

    /**
     * Clearing the names makes isPresenceChannelReady false straight away.
     */
    fun disconnect() {
        pusher.disconnect()
        presenceChannelName = ""
        privateChannelName = ""
        clearAuthFailures()
    }

    /**
     * The checks run left to right and stop early, so an empty name skips both channel lookups.
     * True needs a known name, an existing channel that is subscribed, and a live connection.
     */
    fun isPresenceChannelReady() =
        presenceChannelName.isNotEmpty() && pusher.getPresenceChannel(presenceChannelName) != null &&
                pusher.getPresenceChannel(presenceChannelName).isSubscribed && isConnected()

    /**
     * This method does not reset the failure markers. The listener flags clear on their next
     * event; the authorizer's list clears only on disconnect. When disconnected, connect leads to
     * the same restore through the CONNECTED callback.
     */
    fun reauthenticateIfNeeded() {
        if (pusherAuthorizer.hasFailedTokens() ||
            presenceListener.isAuthenticationFailed ||
            privateListener.isAuthenticationFailed
        ) {
            Timber.d("Re-Auth Pusher due to auth error")
            if (isConnected()) {
                restoreSubscriptions()
            } else {
                connect()
            }
        }
    }
}
