/*
 * Keeps one live chat in memory and turns it into screen state. startChat fetches a new chat and
 * resets the event list, agent and ended flag. send, resend and sendAttachment call the server and
 * insert or replace events by id, while handleEvent applies realtime events passed on by the
 * channel listeners. Every change ends in put or publish, which rebuild the whole ChatItem list
 * from a snapshot taken under the object's lock and post it to chatState, so changes can come from
 * any thread. send, resend, sendAttachment and rate do nothing until startChat has stored an
 * envelope.
 */
package com.melvinia.beacon.internal.data.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.chat.mapper.ChatEventMapper
import com.melvinia.beacon.chat.mapper.ChatRepository
import com.melvinia.beacon.chat.mapper.IdGenerator
import com.melvinia.beacon.core.common.JsonParser
import com.melvinia.beacon.core.domain.repository.ConfigFetchMode
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDao.EventFull
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.realtime.EventType
import com.melvinia.beacon.internal.data.realtime.RealTimeEventUserWrapper
import com.melvinia.beacon.internal.data.realtime.RealTimeEventWithUserApiWrapper
import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.melvinia.beacon.internal.data.remote.RemoteApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.internal.data.remote.chat.UserType
import com.melvinia.beacon.internal.domain.model.AttachmentBodyApi
import com.melvinia.beacon.internal.presentation.ui.chat.model.AssignedAgent
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatItem
import org.threeten.bp.OffsetDateTime
import timber.log.Timber

/** What the chat screen shows. */
internal data class ChatState(
    val items: List<ChatItem> = emptyList(),
    val agent: AssignedAgent? = null,
    val ended: Boolean = false
)

/**
 * The current chat, kept in memory: its envelope, its events in order, who is typing, the agent and
 * whether it ended. Realtime events arrive through handleEvent (any thread).
 */
internal class BeaconChatRepository(
    private val apiClient: RemoteApiClient,
    private val mapper: ChatEventMapper,
    private val idGenerator: IdGenerator,
    private val parser: JsonParser,
    private val context: Context
) : ChatRepository, RealtimeEventHandler {

    /**
     * Null until startChat returns; the send, attachment, end and rate calls all use its id.
     */
    private var envelope: ChatEnvelopeDB? = null
    /**
     * The customer of the current chat as the server returned it; send needs it as the author of
     * outgoing messages.
     */
    var customer: UserApi? = null
        private set
    /**
     * Events in display order: new ids are appended and known ids are replaced in place. Guarded
     * by synchronized(this) because realtime events can arrive on other threads.
     */
    private val events = mutableListOf<EventFull>()
    private var agent: AssignedAgent? = null
    private var ended = false
    private val state = MutableLiveData(ChatState())

    val chatState: LiveData<ChatState> get() = state

    override suspend fun getChatEnvelope(mode: ConfigFetchMode): ChatEnvelopeDB? = envelope

    suspend fun startChat(): ChatEnvelopeDB {
        val api = apiClient.startChat()
        customer = api.customer
        // The previous chat's events, agent and ended flag are dropped under the lock before the
        // empty state is published.
        synchronized(this) {
            events.clear()
            agent = null
            ended = false
        }
        publish()
        // The envelope is assigned only at the end, so send keeps doing nothing until this
        // returns.
        return mapper.toEnvelopeDb(api).also { envelope = it }
    }

    /** Shows the message at once as sending, then as sent (with its unfurled links) or failed. */
    suspend fun send(body: String, id: String = idGenerator.newId()) {
        // Without a started chat or a known customer the message is dropped silently and nothing
        // is shown.
        val chat = envelope ?: return
        val me = customer ?: return
        // The placeholder uses the client id, so the failure branch below replaces it in place.
        // The server's reply replaces it only if its event id matches this id, which the request
        // sends along.
        put(EventFull(ChatEventDB(id, body, OffsetDateTime.now(), ChatEventType.message, ChatEventStatus.SENDING, mapper.toUserDb(me).id), mapper.toUserDb(me)))
        try {
            put(full(apiClient.sendChatMessage(chat.id, id, body), ChatEventStatus.SENT))
        } catch (e: Exception) {
            Timber.w(e, "Chat message not sent")
            put(EventFull(ChatEventDB(id, body, OffsetDateTime.now(), ChatEventType.message, ChatEventStatus.FAILED, mapper.toUserDb(me).id), mapper.toUserDb(me)))
        }
    }

    /** Sends a failed message again, under its id. */
    suspend fun resend(id: String) {
        // The event is looked up by id only, not by status; an unknown id does nothing.
        val failed = synchronized(this) { events.firstOrNull { it.event.id == id } } ?: return
        // Reusing the id makes send overwrite the old entry where it sits instead of appending a
        // copy; a null body goes out as an empty string.
        send(failed.event.body.orEmpty(), id)
    }

    suspend fun sendAttachment(uri: Uri) {
        val chat = envelope ?: return
        val resolver = context.contentResolver
        // The name comes from the provider's display-name column, then the uri's last path
        // segment, then "attachment".
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "attachment"
        // The whole file is read into memory. A stream that cannot be opened gives an empty array,
        // which is still uploaded.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
        // Only .png and .jpg fall back on the extension; anything else without a resolver type is
        // sent as octet-stream.
        val mime = resolver.getType(uri) ?: if (name.endsWith(".png")) "image/png" else if (name.endsWith(".jpg")) "image/jpeg" else "application/octet-stream"
        // NO_WRAP keeps the Base64 on one line. There is no sending placeholder and no catch: the
        // event appears only after the upload returns, and a failure throws to the caller.
        put(full(apiClient.sendChatAttachment(chat.id, AttachmentBodyApi(name, mime, Base64.encodeToString(bytes, Base64.NO_WRAP))), ChatEventStatus.SENT))
    }

    suspend fun endChat() {
        // If the server call throws, the chat is not marked ended locally.
        envelope?.let { apiClient.endChat(it.id) }
        synchronized(this) { ended = true }
        publish()
    }

    suspend fun rate(rating: String, feedback: String) {
        envelope?.let { apiClient.rateChat(it.id, rating, feedback) }
    }

    override fun handleEvent(eventName: String, data: String) {
        when (EventType.from(eventName)) {
            // A posted message first clears its author's typing indicator, so "is typing" goes
            // away as the message lands.
            EventType.MESSAGE_ADDED, EventType.MESSAGE_UPDATED, EventType.EVENT_ADDED ->
                parser.adapterFor(ChatEventApi::class.java).fromJson(data)?.let { event ->
                    synchronized(this) { events.removeAll { it.event.type == ChatEventType.isTypingMessage && it.author.id == event.author?.let { a -> mapper.toUserDb(a).id } } }
                    put(full(event, ChatEventStatus.RECEIVED))
                }
            EventType.USER_TYPING, EventType.USER_STOPPED_TYPING ->
                parser.adapterFor(RealTimeEventWithUserApiWrapper::class.java).fromJson(data)?.data?.user?.let { user ->
                    val author = mapper.toUserDb(user)
                    // There is one indicator per author: author id a1 gives typing-a1, so repeated
                    // typing events replace each other rather than stack up.
                    val typingId = "typing-${author.id}"
                    // Because the old indicator is removed first, a repeated typing event moves it
                    // to the end of the list.
                    synchronized(this) { events.removeAll { it.event.id == typingId } }
                    if (eventName == EventType.USER_TYPING.eventName) {
                        put(EventFull(ChatEventDB(typingId, null, OffsetDateTime.now(), ChatEventType.isTypingMessage, ChatEventStatus.RECEIVED, author.id), author))
                    } else {
                        // Stopped typing only needs a republish to show the removal above.
                        publish()
                    }
                }
            EventType.AGENT_JOINED -> parser.adapterFor(RealTimeEventUserWrapper::class.java).fromJson(data)?.let {
                synchronized(this) { agent = mapper.toAuthorUiFromApi(it.user) }
                publish()
            }
            // Customer inactivity is handled the same way as an ended chat.
            EventType.CHAT_ENDED, EventType.CUSTOMER_INACTIVE -> {
                synchronized(this) { ended = true }
                publish()
            }
            null -> Timber.d("Unknown realtime event $eventName")
        }
    }

    private fun full(event: ChatEventApi, status: ChatEventStatus): EventFull {
        // An event with no author is shown as a system user with no id or name.
        val author = event.author?.let { mapper.toUserDb(it) } ?: UserDB(null, UserType.system, null, null, null)
        return EventFull(
            event = mapper.toEventDb(event, status),
            author = author,
            attachments = event.attachments.map { mapper.toAttachmentDb(event.id, it) },
            unfurledMedia = event.unfurledMedia.map { mapper.toUnfurledMediaDb(event.id, it) }
        )
    }

    /** Adds the event, or replaces the one with its id. */
    private fun put(event: EventFull) {
        synchronized(this) {
            // Replacing at the same index keeps a message in its place when its status changes
            // from sending to sent or failed.
            val at = events.indexOfFirst { it.event.id == event.event.id }
            if (at >= 0) events[at] = event else events.add(event)
        }
        publish()
    }

    /**
     * All items are rebuilt from a copy of the list, so mapping never sees the list while it
     * changes.
     */
    private fun publish() = synchronized(this) {
        val snapshot = synchronized(this) { Triple(events.toList(), agent, ended) }
        val list = snapshot.first
        // Each event is mapped knowing its previous and next event; getOrNull passes null at both
        // ends.
        val items = list.flatMapIndexed { i, event -> mapper.toChatItems(list.getOrNull(i - 1), list.getOrNull(i + 1), event) }
        // postValue works from any thread; LiveData delivers only the latest of several posts made
        // before the main thread runs.
        state.postValue(ChatState(items, snapshot.second, snapshot.third))
    }
}
