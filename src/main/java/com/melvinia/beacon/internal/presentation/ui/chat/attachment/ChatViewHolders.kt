/*
 * Builds and binds the chat list's rows. ChatViewHolderFactory maps each ChatItem to a view-type
 * number and inflates the matching holder, giving each holder only the callbacks it needs. The
 * holders shown here bind a customer message or a file and send taps back through those callbacks.
 * ChatDiffCallback decides which rows are the same item by id, and whether they changed by
 * data-class equality. The typealiases let other names refer to the shared holder classes.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.attachment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.data.remote.chat.AttachmentStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.presentation.extensions.linkifyWithoutFromHtml
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentItem
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatEventItem
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatItem
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatUnfurledLink
import com.melvinia.beacon.ui.R

/**
 * Base of the chat holders. T ties each holder to the one ChatItem subtype its bind accepts.
 */
internal abstract class ChatItemViewHolder<T : ChatItem>(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(item: T)

    /**
     * A row whose actions must not be cleared keeps its bubble in the group style (initialFun);
     * otherwise it takes its final style (finalFun).
     */
    fun bindMessageActions(
        root: RelativeLayout,
        actionsShouldNotBeCleared: Boolean,
        initialFun: () -> Unit,
        finalFun: () -> Unit
    ) {
        // The flag is written to the root's tag before either style callback runs, so the tag
        // always holds the value from the latest bind.
        root.tag = actionsShouldNotBeCleared
        if (actionsShouldNotBeCleared) initialFun() else finalFun()
    }
}

/** Shows the author part of a row (onVisible) or blanks it (onHidden). */
internal fun View.animateLayout(visible: Boolean, onHidden: () -> Unit, onVisible: () -> Unit) {
    // Calls onVisible when visible is true and onHidden otherwise, right away; the receiver view
    // itself is not touched here.
    if (visible) onVisible() else onHidden()
}

/** The agent's text rows, file rows (documents and videos alike) and link rows share one holder each. */
internal typealias ChatAgentMessageViewHolder = ChatMessageViewHolder
internal typealias ChatDocumentViewHolder = ChatFileViewHolder
internal typealias ChatVideoViewHolder = ChatFileViewHolder
internal typealias ChatLinkViewHolder = UnfurledLinkViewHolder

/** The customer's own message; a failed one is sent again on tap. */
internal class ChatCustomerMessageViewHolder(
    view: View,
    private val messageFailToDeliverCallback: (ChatItem) -> Unit
) : ChatItemViewHolder<ChatEventItem>(view) {
    override fun bind(item: ChatEventItem) {
        val message = itemView.findViewById<TextView>(R.id.chatItemMessage)
        message.text = item.body.linkifyWithoutFromHtml()
        // A message still SENDING is drawn at 60% opacity; any other status gets full opacity.
        message.alpha = if (item.status == ChatEventStatus.SENDING) 0.6f else 1f
        itemView.findViewById<TextView>(R.id.chatItemStatus).text =
            if (item.status == ChatEventStatus.FAILED) "!" else ""
        // The listener is replaced on every bind and reads the item captured then, so a recycled
        // row acts on its current message. Only FAILED rows react to a tap.
        itemView.setOnClickListener {
            if (item.status == ChatEventStatus.FAILED) messageFailToDeliverCallback(item)
        }
    }
}

/** A file attachment: tapping opens it, or reports a failed upload. */
internal class ChatFileViewHolder(
    view: View,
    private val onOpenAttachment: (AttachmentItem) -> Unit,
    private val attachmentUploadFailsListener: (AttachmentItem) -> Unit
) : ChatItemViewHolder<AttachmentItem>(view) {
    override fun bind(item: AttachmentItem) {
        itemView.findViewById<TextView>(R.id.chatItemFileName).text = item.name
        itemView.setOnClickListener {
            // A FAILED upload goes to the failure listener. Any other status, including null,
            // opens the attachment.
            if (item.attachmentStatus == AttachmentStatus.FAILED) attachmentUploadFailsListener(item) else onOpenAttachment(item)
        }
    }
}

internal class ChatViewHolderFactory {
    /**
     * Events by the customer and attachments whose mime is an image get their own types; other
     * events are agent messages and other attachments are files.
     */
    fun getViewType(item: ChatItem): Int = when (item) {
        is ChatEventItem -> if (item.author.isCustomer) TYPE_CUSTOMER_MESSAGE else TYPE_AGENT_MESSAGE
        is AttachmentItem -> if (item.isImage()) TYPE_IMAGE else TYPE_FILE
        is ChatUnfurledLink -> TYPE_LINK
    }

    fun create(
        parent: ViewGroup,
        viewType: Int,
        messageFailToDeliverCallback: (ChatItem) -> Unit,
        onOpenAttachment: (AttachmentItem) -> Unit,
        attachmentUploadFailsListener: (AttachmentItem) -> Unit,
        onImageTap: (url: String, sharedElement: View) -> Unit
    ): RecyclerView.ViewHolder {
        // attachToRoot is false, so the RecyclerView adds the view itself.
        fun inflate(layout: Int) = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        // TYPE_AGENT_MESSAGE has no branch of its own: it, and any unknown type, falls to else and
        // gets a ChatMessageViewHolder.
        return when (viewType) {
            TYPE_CUSTOMER_MESSAGE -> ChatCustomerMessageViewHolder(inflate(R.layout.hs_beacon_item_chat_message_customer), messageFailToDeliverCallback)
            TYPE_IMAGE -> ChatImageViewHolder(inflate(R.layout.hs_beacon_item_chat_image_agent), onImageTap)
            TYPE_FILE -> ChatFileViewHolder(inflate(R.layout.hs_beacon_item_chat_file), onOpenAttachment, attachmentUploadFailsListener)
            TYPE_LINK -> UnfurledLinkViewHolder(inflate(R.layout.hs_beacon_item_chat_unfurled_link))
            else -> ChatMessageViewHolder(inflate(R.layout.hs_beacon_item_chat_message_agent))
        }
    }

    private companion object {
        const val TYPE_AGENT_MESSAGE = 1
        const val TYPE_CUSTOMER_MESSAGE = 2
        const val TYPE_IMAGE = 3
        const val TYPE_FILE = 4
        const val TYPE_LINK = 5
    }
}

internal object ChatDiffCallback {
    fun create() = object : DiffUtil.ItemCallback<ChatItem>() {
        // Ids decide identity, so a row whose status changes keeps its place and is only rebound.
        override fun areItemsTheSame(oldItem: ChatItem, newItem: ChatItem) = oldItem.id == newItem.id
        // Every ChatItem subclass is a data class, so any changed field, such as status, counts as
        // new content.
        override fun areContentsTheSame(oldItem: ChatItem, newItem: ChatItem) = oldItem == newItem
    }
}
