/*
 * Defines the immutable rows of the chat list. Every ChatItem carries an id, and each kind holds
 * the fields its row needs plus derived flags that the view holders read. AssignedAgent describes
 * an item's author and implements java.io.Serializable.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.model

import com.melvinia.beacon.internal.data.remote.chat.AttachmentStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.UserType
import com.melvinia.beacon.internal.presentation.extensions.isImage

/** One row of the chat list. */
internal sealed class ChatItem {
    abstract val id: String
}

/** Who wrote an item; without a photo the name and initials are shown. */
internal data class AssignedAgent(
    val id: String?,
    val type: UserType?,
    val displayName: String?,
    val initials: String?,
    val photo: String?
) : java.io.Serializable {
    val avatarUrl: String? get() = photo
    /**
     * True when photo is null or empty, that is, when there is no picture to show in place of the
     * name.
     */
    val showName: Boolean get() = photo.isNullOrEmpty()
    /**
     * A null type compares unequal to UserType.customer, so it counts as not customer.
     */
    val isCustomer: Boolean get() = type == UserType.customer
}

internal data class ChatEventItem(
    override val id: String,
    val type: ChatEventType,
    val status: ChatEventStatus,
    val body: String,
    val createdAt: String,
    val hideHeader: Boolean,
    val sameAuthorAfter: Boolean,
    val isUpdateEvent: Boolean,
    val author: AssignedAgent,
    val isUpdatingATypingEvent: Boolean
) : ChatItem() {
    /** Neither joined to the message before nor to the one after. */
    val isStandalone: Boolean get() = !hideHeader && !sameAuthorAfter
    /** The bubble keeps its shape when an update replaces it. */
    val keepActions: Boolean get() = isUpdateEvent || isUpdatingATypingEvent
    /**
     * Needs both flags. hideHeader true with sameAuthorAfter false makes a row neither grouped nor
     * standalone.
     */
    val isGrouped: Boolean get() = hideHeader && sameAuthorAfter
}

internal data class AttachmentItem(
    override val id: String,
    val eventId: String,
    val status: ChatEventStatus,
    val author: AssignedAgent,
    val name: String,
    val url: String,
    val size: Long,
    val mime: String,
    val thumbnailUrl: String?,
    val hideHeader: Boolean,
    val sameAuthorAfter: Boolean = false,
    val localUri: String?,
    val attachmentStatus: AttachmentStatus? = null,
    val isUnfurledMedia: Boolean
) : ChatItem() {
    /**
     * localUri wins, then a non-empty thumbnailUrl, then url. For example, localUri null and
     * thumbnailUrl "" yields url.
     */
    fun imageUrl(): String = localUri ?: thumbnailUrl?.takeIf { it.isNotEmpty() } ?: url
    /**
     * False for a FAILED upload, or when the URL chosen by imageUrl is empty.
     */
    fun isImageAvailable(): Boolean = attachmentStatus != AttachmentStatus.FAILED && imageUrl().isNotEmpty()
    /**
     * Customer attachments never show an author, and neither do rows with the header hidden.
     */
    fun isAuthorVisible(): Boolean = !hideHeader && !author.isCustomer
    fun isImage(): Boolean = mime.isImage()
    fun contentDescription(): String = name
}

internal data class ChatUnfurledLink(
    override val id: String,
    val status: ChatEventStatus,
    val author: AssignedAgent,
    val url: String,
    val type: String,
    val title: String,
    val description: String,
    val thumbnailUrl: String,
    val mime: String,
    val html: String,
    val keepActions: Boolean = false,
    val isGrouped: Boolean = false
) : ChatItem()
