/*
 * Adapts a list of chat items for a RecyclerView, with ListAdapter diffing them through the
 * callback that ChatDiffCallback builds. For each position, viewHolderFactory picks a view type
 * from the item, and the factory then builds the holder for that type with the four callbacks.
 * Binding first branches on the item's class and then on the holder's class, so the factory has to
 * pair each item kind with a holder that its binder accepts.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.attachment

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentItem
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatEventItem
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatItem
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatUnfurledLink

/**
 * The callbacks are only passed through to the factory at creation time, so every holder it builds
 * gets the same four callbacks.
 */
internal class ChatAdapter(
    private val viewHolderFactory: ChatViewHolderFactory = ChatViewHolderFactory(),
    private val messageFailToDeliverCallback: (ChatItem) -> Unit,
    private val onOpenAttachment: (AttachmentItem) -> Unit,
    private val attachmentUploadFailsListener: (AttachmentItem) -> Unit,
    private val onImageTap: (url: String, sharedElement: View) -> Unit
) : ListAdapter<ChatItem, RecyclerView.ViewHolder>(ChatDiffCallback.create()) {

    override fun getItemCount(): Int {
        return currentList.size
    }

    /**
     * The returned type is handed back to the same factory in onCreateViewHolder, so both methods
     * must agree on the numbering.
     */
    override fun getItemViewType(position: Int): Int {
        return currentList[position].let {
            viewHolderFactory.getViewType(it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return viewHolderFactory.create(
            parent,
            viewType,
            messageFailToDeliverCallback,
            onOpenAttachment,
            attachmentUploadFailsListener,
            onImageTap
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // An item of any other ChatItem subtype falls through this statement and its holder is
        // left as it was last bound.
        when (val item = currentList[position]) {
            is ChatEventItem -> bindMessage(holder, item)
            is AttachmentItem -> bindAttachment(holder, item)
            is ChatUnfurledLink -> bindUnfurledLink(holder, item)
        }
    }

    /**
     * A holder bound to a typing item may still be running its dots animation; stopping it here
     * keeps it from carrying on in a reused row.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)

        if (holder is ChatMessageViewHolder) {
            holder.showLoadingDots()
        }
    }

    /**
     * A holder outside these three classes throws here rather than showing a blank message.
     */
    private fun bindMessage(holder: RecyclerView.ViewHolder, item: ChatEventItem) {
        when (holder) {
            is ChatMessageViewHolder -> {
                holder.bind(item)
            }
            is ChatAgentMessageViewHolder -> {
                holder.bind(item)
            }
            is ChatCustomerMessageViewHolder -> {
                holder.bind(item)
            }
            else -> throw IllegalArgumentException("Unsupported View Holder")
        }
    }

    private fun bindAttachment(holder: RecyclerView.ViewHolder, item: AttachmentItem) {
        when (holder) {
            is ChatImageViewHolder -> {
                holder.bind(item)
            }
            is ChatFileViewHolder -> {
                holder.bind(item)
            }
            is ChatDocumentViewHolder -> {
                holder.bind(item)
            }
            is ChatVideoViewHolder -> {
                holder.bind(item)
            }
            else -> throw IllegalArgumentException("Unsupported View Holder")
        }
    }

    /**
     * Unlike the other binders, an unmatched holder is skipped without an error.
     */
    private fun bindUnfurledLink(holder: RecyclerView.ViewHolder, item: ChatUnfurledLink) {
        when (holder) {
            is UnfurledLinkViewHolder -> {
                holder.bind(item)
            }
            is ChatLinkViewHolder -> {
                holder.bind(item)
            }
        }
    }

    /**
     * toList hands ListAdapter a new list instance, because submitList ignores a list that is the
     * same instance as the one it already holds, even if the caller has changed its contents.
     */
    fun submitEvents(events: List<ChatItem>) = submitList(events.toList())
}
