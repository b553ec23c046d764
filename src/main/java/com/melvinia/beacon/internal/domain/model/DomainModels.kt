/*
 * Plain server and UI models for the help centre: agents, article rows, conversations with paged
 * threads, custom form fields, and the contact-form message with its Base64 attachments.
 */
package com.melvinia.beacon.internal.domain.model

data class BeaconAgent(
    val id: String,
    val name: String,
    val initials: String,
    val photo: String? = null
)

/** An article row: a document with a preview, or a link to a page outside the docs. */
sealed class ArticleUI {
    abstract val id: String
    abstract val title: String
}

/**
 * preview may be null.
 */
data class ArticleDocUI(override val id: String, override val title: String, val preview: String?) : ArticleUI()

data class ArticleLinkUI(override val id: String, override val title: String, val url: String) : ArticleUI()

data class ArticleFeedbackBodyApi(val helpful: Boolean)

data class BeaconAttachment(
    val id: String,
    val filename: String,
    val url: String,
    val mimeType: String
)

data class ConversationApi(
    val id: String,
    val subject: String,
    val preview: String,
    val status: String,
    val createdAt: String,
    val threadCount: Int,
    val isRead: Boolean
)

/**
 * page and pages tell the caller whether getConversations(page) can fetch more.
 */
data class BeaconConversationsApi(
    val items: List<ConversationApi>,
    val page: Int,
    val pages: Int
)

/** One message of a conversation; author null is the customer. */
data class ThreadApi(
    val id: String,
    val body: String,
    val createdAt: String,
    val author: BeaconAgent?,
    val attachments: List<BeaconAttachment> = emptyList(),
    val isRead: Boolean = true
)

/**
 * Paged in the same way as conversations.
 */
data class ConversationThreadsApi(
    val items: List<ThreadApi>,
    val page: Int,
    val pages: Int
)

/**
 * A field with no type is text and has no options.
 */
data class CustomField(
    val id: String,
    val name: String,
    val required: Boolean,
    val type: String = "text",
    val options: List<String> = emptyList()
)

/** A contact-form message; attachment data is Base64. */
data class MessageBodyApi(
    val name: String,
    val email: String,
    val subject: String,
    val text: String,
    val customFields: Map<String, String>,
    val attachments: List<AttachmentBodyApi>
)

/**
 * data is Base64; the chat attachment upload encodes it without line breaks.
 */
data class AttachmentBodyApi(val fileName: String, val mimeType: String, val data: String)

/**
 * The id of the conversation the contact-form message created.
 */
data class SendMessageResponseApi(val conversationId: String)
