/*
 * Chat records that the repository's mapper builds from API models: users, events with a status
 * set on the client, attachments, unfurled link media and the chat envelope. EventFull groups an
 * event with its author and media. It is the unit the repository stores, replaces by event id and
 * maps to screen items.
 */
package com.melvinia.beacon.internal.data.local.db

import com.melvinia.beacon.internal.data.remote.chat.AttachmentStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.UserType
import org.threeten.bp.OffsetDateTime

/**
 * Every field is nullable; the repository's system author has all fields null except type.
 */
data class UserDB(
    val id: String?,
    val type: UserType?,
    val displayName: String?,
    val initials: String?,
    val photo: String?
)

/**
 * status is set locally when the event is stored: SENDING, SENT, FAILED or RECEIVED.
 */
data class ChatEventDB(
    val id: String,
    val body: String?,
    val createdAt: OffsetDateTime,
    val type: ChatEventType,
    val status: ChatEventStatus,
    val authorId: String?,
    val isUpdatingATypingEvent: Boolean = false
)

/**
 * eventId ties the attachment to its ChatEventDB.
 */
data class AttachmentDB(
    val id: String,
    val eventId: String,
    val name: String?,
    val url: String?,
    val size: Long?,
    val mime: String?,
    val thumbnailUrl: String?,
    val localUri: String?,
    val status: AttachmentStatus?
)

/**
 * Has no id field; id() derives one from the event and url.
 */
data class UnfurledMediaDB(
    val eventId: String,
    val url: String,
    val type: String?,
    val title: String?,
    val description: String?,
    val thumbnailUrl: String?,
    val mime: String?,
    val html: String?
) {
    /** One media per url within an event. */
    fun id(): String = "$eventId|$url"
}

/** The realtime channel pair of a chat comes from its channel name. */
data class ChatEnvelopeDB(
    val id: String,
    val customerId: String?,
    val agentId: String?,
    val createdAt: OffsetDateTime,
    val updatedAt: OffsetDateTime?,
    val endedAt: OffsetDateTime?,
    val pusherKey: String,
    val pusherChannel: String
) {
    /**
     * Channel chat-9 gives presence-chat-9 here and private-chat-9 below.
     */
    val pusherPresence: String get() = "presence-$pusherChannel"
    val pusherPrivate: String get() = "private-$pusherChannel"
}

interface ChatEventDao {
    /** An event with its author, attachments and unfurled media. */
    data class EventFull(
        val event: ChatEventDB,
        val author: UserDB,
        val attachments: List<AttachmentDB> = emptyList(),
        val unfurledMedia: List<UnfurledMediaDB> = emptyList()
    )
}
