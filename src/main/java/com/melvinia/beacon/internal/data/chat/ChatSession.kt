/*
 * Links one chat to its realtime channels and sends the customer's typing. connect builds a Pusher
 * client from the envelope's key, taking host and port from the chat config when they are set. It
 * hands the repository to the manager and both channel listeners, so incoming events reach its
 * handleEvent, and channel auth goes through the server's realtime auth call. typing works only
 * between connect and disconnect.
 */
package com.melvinia.beacon.internal.data.chat

import com.melvinia.beacon.core.validation.MoshiSerializer
import com.melvinia.beacon.internal.core.model.ChatConfigApi
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.realtime.pusher.PresenceChannelListener
import com.melvinia.beacon.internal.data.realtime.pusher.PrivateChannelListener
import com.melvinia.beacon.internal.data.realtime.pusher.PusherAuthorizer
import com.melvinia.beacon.internal.data.realtime.pusher.PusherManager
import com.melvinia.beacon.internal.data.remote.RemoteApiClient
import com.melvinia.beacon.shared.domain.usecase.chat.realtime.RealtimeAuthBlockingUseCase
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions

/**
 * The realtime side of one chat: a Pusher connection to the chat's channels (named in its envelope),
 * whose events go to the repository, and the customer's typing going the other way.
 */
internal class ChatSession(
    private val repository: BeaconChatRepository,
    private val apiClient: RemoteApiClient
) {
    private var manager: PusherManager? = null

    fun connect(envelope: ChatEnvelopeDB, config: ChatConfigApi) {
        val authorizer = PusherAuthorizer(RealtimeAuthBlockingUseCase(apiClient))
        val options = PusherOptions().setUseTLS(false).setAuthorizer(authorizer)
        config.realtimeHost?.let { options.setHost(it) }
        // A port of zero or less keeps the client's default port.
        if (config.realtimePort > 0) options.setWsPort(config.realtimePort)
        manager = PusherManager(
            chatRepository = repository,
            presenceListener = PresenceChannelListener(repository),
            privateListener = PrivateChannelListener(repository),
            pusherAuthorizer = authorizer,
            pusher = Pusher(envelope.pusherKey, options),
            parser = MoshiSerializer
        ).also { it.connect() }
    }

    /**
     * Typing is dropped, not queued, while there is no connection or customer, or while the
     * presence channel is not ready.
     */
    fun typing(typing: Boolean) {
        val session = manager ?: return
        val customer = repository.customer ?: return
        if (session.isPresenceChannelReady()) session.sendTypingEvent(customer, typing)
    }

    fun disconnect() {
        manager?.disconnect()
        // Clearing the manager turns later typing calls into no-ops until connect runs again.
        manager = null
    }
}
