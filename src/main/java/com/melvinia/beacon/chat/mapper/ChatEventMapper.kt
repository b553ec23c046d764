/*
 * Converts chat data between remote API models, local database rows and UI list items. The to*Db
 * methods flatten API payloads into rows for storage. toEventApi, toAttachmentApi and toUserApi
 * rebuild API models from stored rows, filling missing values with empty strings or a size of 1.
 * toChatItems builds the UI items for one event, using its neighbouring events to decide which
 * headers to show and which items to emit. The mapper keeps no state, so its methods can be called
 * in any order.
 */
package com.melvinia.beacon.chat.mapper

import com.melvinia.beacon.core.data.chat.mapper.participant.ParticipantIds
import com.melvinia.beacon.internal.data.extensions.formatToApi
import com.melvinia.beacon.internal.data.extensions.parseToOffsetDateTime
import com.melvinia.beacon.internal.data.local.db.AttachmentDB
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDao.EventFull
import com.melvinia.beacon.internal.data.local.db.UnfurledMediaDB
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.ThumbnailUrl
import com.melvinia.beacon.internal.data.remote.chat.UnfurledMediaApi
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.internal.presentation.extensions.isImage
import com.melvinia.beacon.internal.presentation.ui.chat.model.AssignedAgent
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentItem
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatEventItem
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatItem
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatUnfurledLink

internal class ChatEventMapper {

    /**
     * Only the large variant of the thumbnail is stored. A missing thumbnail becomes a null
     * column.
     */
    fun toAttachmentDb(eventId: String, attachmentApi: ChatAttachmentApi): AttachmentDB =
        with(attachmentApi) {
            AttachmentDB(
                id = id,
                eventId = eventId,
                name = name,
                url = url,
                size = size,
                mime = mime,
                thumbnailUrl = thumbnailUrl?.large,
                localUri = localUri,
                status = attachmentStatus
            )
        }

    /**
     * The pusher list is read by position: index 0 becomes the key and index 1 the channel, so a
     * list with fewer than two entries throws IndexOutOfBoundsException. The customer id is
     * derived through ParticipantIds, while the agent's raw id is copied. endedAt always starts as
     * null.
     */
    fun toEnvelopeDb(chatEnvelopeApi: ChatEnvelopeApi) =
        ChatEnvelopeDB(
            id = chatEnvelopeApi.id,
            customerId = ParticipantIds.participantId(chatEnvelopeApi.customer),
            agentId = chatEnvelopeApi.agent?.id,
            createdAt = chatEnvelopeApi.createdAt.parseToOffsetDateTime(),
            updatedAt = chatEnvelopeApi.updatedAt?.parseToOffsetDateTime(),
            endedAt = null,
            pusherKey = chatEnvelopeApi.pusher[0],
            pusherChannel = chatEnvelopeApi.pusher[1]
        )

    /**
     * The status comes from the caller, not from the payload. An event without an author gets a
     * null authorId.
     */
    fun toEventDb(event: ChatEventApi, status: ChatEventStatus) =
        event.run {
            ChatEventDB(
                id = id,
                body = body,
                createdAt = createdAt.parseToOffsetDateTime(),
                type = type,
                status = status,
                authorId = author?.let { ParticipantIds.participantId(it) }
            )
        }

    fun toUnfurledMediaDb(eventId: String, unfurledMediaApi: UnfurledMediaApi): UnfurledMediaDB =
        unfurledMediaApi.run {
            UnfurledMediaDB(
                eventId = eventId,
                url = url,
                type = type,
                title = title,
                description = description,
                thumbnailUrl = thumbnailUrl,
                mime = mime,
                html = html
            )
        }

    /**
     * The stored id is derived through ParticipantIds rather than copied from the payload's id.
     */
    fun toUserDb(author: UserApi) =
        author.run {
            UserDB(
                id = ParticipantIds.participantId(this),
                type = type,
                displayName = displayName,
                initials = initials,
                photo = photo
            )
        }


    /**
     * Nulls are replaced with defaults: name, url and mime become "", size becomes 1, and a
     * missing thumbnail becomes ThumbnailUrl(large = ""). A round trip through toAttachmentDb and
     * back therefore turns null fields into these defaults.
     */
    fun toAttachmentApi(attachmentDB: AttachmentDB): ChatAttachmentApi =
        attachmentDB.run {
            ChatAttachmentApi(
                id = id,
                name = name ?: "",
                url = url ?: "",
                size = size ?: 1,
                mime = mime ?: "",
                thumbnailUrl = ThumbnailUrl(
                    large = thumbnailUrl ?: ""
                ),
                localUri = localUri,
                attachmentStatus = status
            )
        }

    /**
     * The author is mapped with requireId = true, so a stored author with no participant id yields
     * a null author. createdAt is formatted back into the API string form.
     */
    fun toEventApi(eventFull: EventFull): ChatEventApi {
        eventFull.run {
            return ChatEventApi(
                id = event.id,
                type = event.type,
                body = event.body ?: "",
                createdAt = event.createdAt.formatToApi(),
                author = toUserApi(this.author, true),
                attachments = attachments.map { toAttachmentApi(it) }
            )
        }
    }

    /**
     * Returns null only when requireId is true and no participant id can be derived. With
     * requireId false, the UserApi is built with a possibly null id. displayName, initials and
     * photo are passed by position, so they depend on the UserApi constructor order.
     */
    fun toUserApi(user: UserDB, requireId: Boolean): UserApi? {
        val participantId = ParticipantIds.participantId(user)
        if (requireId && participantId == null) {
            return null
        }

        return with(user) {
            UserApi(id = participantId, type = type, displayName, initials, photo)
        }
    }

    /**
     * Decides in toUnfurledMediaItem whether a preview is shown as an image attachment or as a
     * link card.
     */
    private fun isImageWithoutDescription(mime: String, description: String?): Boolean =
        mime.isImage() && description.isNullOrEmpty()

    // Media with a description needs a non-empty one; media without one is shown only if it is an image
    private fun isPreviewable(db: UnfurledMediaDB): Boolean =
        db.mime != null && (if (db.description != null) db.description.isNotEmpty() else db.mime.isImage())

    /**
     * Drops media that isPreviewable rejects before mapping. Example: mime "image/png" with a null
     * description is kept, while mime "text/html" with description "" is dropped.
     */
    private fun unfurledMediaItems(
        full: EventFull,
        status: ChatEventStatus,
        authorUi: AssignedAgent
    ) = full
        .unfurledMedia
        .filter { isPreviewable(it) }
        .map { toUnfurledMediaItem(full.event.id, status, authorUi, it) }

    /**
     * Returns an empty list unless the event status is RECEIVED, SENT or FAILED. Example with no
     * body and a new author: attachment 0 gets hideHeader false and shows the header, and
     * attachment 1 gets hideHeader true.
     */
    private fun attachmentItems(
        full: EventFull,
        status: ChatEventStatus,
        authorUi: AssignedAgent,
        renderBody: Boolean,
        sameAuthorBefore: Boolean,
        sameAuthorAfter: Boolean
    ): List<AttachmentItem> =
        full.attachments.mapIndexedNotNull { i, att ->
            if (status.isDeliveredStatus())
                toAttachmentItem(
                    eventId = full.event.id,
                    status = status,
                    authorUi = authorUi,
                    attachmentDB = att,
                    // Only the first attachment of a new author's message without a body shows the header
                    hideHeader = sameAuthorBefore || renderBody || i != 0,
                    sameAuthorAfter = sameAuthorAfter
                )
            else
                null
        }

    /**
     * Any status outside these three hides all attachments of the event.
     */
    private fun ChatEventStatus.isDeliveredStatus(): Boolean =
        this == ChatEventStatus.RECEIVED || this == ChatEventStatus.SENT || this == ChatEventStatus.FAILED

    /**
     * Null and "" both count as having no body.
     */
    private fun hasBody(event: ChatEventDB): Boolean =
        event.body.isNullOrEmpty().not()

    /**
     * Presents an image preview as an attachment: size is fixed at 1, the header is always hidden,
     * there is no local URI, and the id comes from db.id().
     */
    private fun unfurledAsAttachment(
        eventId: String,
        mime: String,
        status: ChatEventStatus,
        authorUi: AssignedAgent,
        db: UnfurledMediaDB
    ) =
        AttachmentItem(
            id = db.id(),
            eventId = eventId,
            status = status,
            author = authorUi,
            name = db.title ?: "",
            url = db.url,
            size = 1,
            mime = mime,
            thumbnailUrl = db.thumbnailUrl,
            hideHeader = true,
            localUri = null,
            isUnfurledMedia = true
        )

    /**
     * The id is copied directly from UserDB; it does not go through ParticipantIds.
     */
    fun toAuthorUi(user: UserDB) = user.run {
        AssignedAgent(
            id = id,
            type = type,
            displayName = displayName,
            initials = initials,
            photo = photo
        )
    }

    /**
     * Builds the same author shape as toAuthorUi, but from an API user.
     */
    fun toAuthorUiFromApi(user: UserApi) = user.run {
        AssignedAgent(
            id = id,
            type = type,
            displayName = displayName,
            initials = initials,
            photo = photo
        )
    }

    /**
     * Every nullable text field except url becomes "".
     */
    private fun toLinkItem(
        mime: String,
        status: ChatEventStatus,
        authorUi: AssignedAgent,
        db: UnfurledMediaDB
    ) =
        ChatUnfurledLink(
            id = db.id(),
            status = status,
            author = authorUi,
            url = db.url,
            type = db.type ?: "",
            title = db.title ?: "",
            description = db.description ?: "",
            thumbnailUrl = db.thumbnailUrl ?: "",
            mime = mime,
            html = db.html ?: ""
        )

    /**
     * A null mime becomes "", which isImage does not treat as an image, so such media becomes a
     * link. Example: "image/jpeg" with a null description becomes an attachment, while the same
     * mime with description "Sunset" becomes a link.
     */
    fun toUnfurledMediaItem(
        eventId: String,
        status: ChatEventStatus,
        authorUi: AssignedAgent,
        unfurledMediaDB: UnfurledMediaDB
    ): ChatItem {
        val mime = unfurledMediaDB.mime ?: ""
        return when (isImageWithoutDescription(mime, unfurledMediaDB.description)) {
            true -> unfurledAsAttachment(
                eventId = eventId,
                mime = mime,
                status = status,
                authorUi = authorUi,
                db = unfurledMediaDB
            )
            else -> toLinkItem(mime, status, authorUi, unfurledMediaDB)
        }
    }

    /**
     * status is the event's delivery status, while attachmentStatus carries the attachment's own
     * status from its row. A missing size defaults to 1.
     */
    fun toAttachmentItem(
        eventId: String,
        status: ChatEventStatus,
        authorUi: AssignedAgent,
        attachmentDB: AttachmentDB,
        hideHeader: Boolean,
        sameAuthorAfter: Boolean
    ): AttachmentItem =
        attachmentDB.run {
            AttachmentItem(
                id = id,
                eventId = eventId,
                status = status,
                author = authorUi,
                name = name ?: "",
                url = url ?: "",
                size = size ?: 1,
                mime = mime ?: "",
                thumbnailUrl = thumbnailUrl,
                hideHeader = hideHeader,
                sameAuthorAfter = sameAuthorAfter,
                localUri = localUri,
                attachmentStatus = attachmentDB.status,
                isUnfurledMedia = false
            )
        }

    /**
     * Output order is the text item first, then attachments, then link previews. The list is empty
     * when there is no body, the event is not a typing message, no attachments qualify and no
     * media is previewable.
     */
    fun toChatItems(
        previous: EventFull?,
        next: EventFull?,
        eventFull: EventFull
    ): List<ChatItem> {
        val items = mutableListOf<ChatItem>()
        val event = eventFull.event

        val author = eventFull.author
        // Authors are compared with ==. With no previous event the result is false, so the first
        // event shows its header.
        val sameAuthorBefore = previous?.author == author

        val sameAuthorAfter = next?.author == author
        // This flag is taken from the previous event's type, not from this event's type.
        val isUpdateEvent = previous?.event?.type == ChatEventType.lineItem

        val authorUi = toAuthorUi(author)
        val body = hasBody(event)

        val attachments = attachmentItems(
            full = eventFull,
            status = event.status,
            authorUi = authorUi,
            renderBody = body,
            sameAuthorBefore = sameAuthorBefore,
            sameAuthorAfter = sameAuthorAfter
        )

        val unfurledMedia = unfurledMediaItems(
            full = eventFull,
            status = event.status,
            authorUi = authorUi
        )

        // Typing messages get a text item even with an empty body. In that case a null body is
        // shown as "".
        if (body || event.type == ChatEventType.isTypingMessage) {
            items.add(
                ChatEventItem(
                    id = event.id,
                    type = event.type,
                    status = event.status,
                    body = event.body ?: "",
                    createdAt = event.createdAt.formatToApi(),
                    hideHeader = sameAuthorBefore,
                    sameAuthorAfter = sameAuthorAfter,
                    isUpdateEvent = isUpdateEvent,
                    author = authorUi,
                    isUpdatingATypingEvent = event.isUpdatingATypingEvent
                )
            )
        }

        // Attachments are added after the text item so they appear below the body.
        items.addAll(attachments)
        items.addAll(unfurledMedia)

        return items
    }

    companion object Defaults
}
