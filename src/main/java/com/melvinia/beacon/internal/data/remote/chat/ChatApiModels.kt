/*
 * Wire models for the chat API, and the enums shared with the local records. With Moshi's default
 * enum handling, constant names are matched against the JSON strings.
 */
package com.melvinia.beacon.internal.data.remote.chat

/**
 * isTypingMessage also marks the local typing indicators the repository creates.
 */
enum class ChatEventType { message, lineItem, isTypingMessage, chatEnded }

/**
 * Not part of ChatEventApi; the repository attaches it when storing an event.
 */
enum class ChatEventStatus { SENDING, SENT, FAILED, RECEIVED }

enum class AttachmentStatus { UPLOADING, UPLOADED, FAILED }

enum class UserType { customer, agent, system }

data class UserApi(
    val id: String?,
    val type: UserType?,
    val displayName: String?,
    val initials: String?,
    val photo: String?
)

data class ThumbnailUrl(val large: String)

/**
 * localUri and attachmentStatus default to null.
 */
data class ChatAttachmentApi(
    val id: String,
    val name: String,
    val url: String,
    val size: Long,
    val mime: String,
    val thumbnailUrl: ThumbnailUrl?,
    val localUri: String? = null,
    val attachmentStatus: AttachmentStatus? = null
)

data class UnfurledMediaApi(
    val url: String,
    val type: String?,
    val title: String?,
    val description: String?,
    val thumbnailUrl: String?,
    val mime: String?,
    val html: String?
)

data class ChatEventApi(
    val id: String,
    val type: ChatEventType,
    val body: String,
    val createdAt: String,
    val author: UserApi?,
    val attachments: List<ChatAttachmentApi> = emptyList(),
    val unfurledMedia: List<UnfurledMediaApi> = emptyList()
)

/** A started chat; pusher holds the realtime key and the channel name, in that order. */
data class ChatEnvelopeApi(
    val id: String,
    val customer: UserApi,
    val agent: UserApi?,
    val createdAt: String,
    val updatedAt: String?,
    val pusher: List<String>
)
