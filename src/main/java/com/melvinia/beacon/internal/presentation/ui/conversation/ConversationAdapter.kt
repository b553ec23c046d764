/*
 * Drives a conversation list whose rows are either messages or a "show more" row. Each row's
 * sealed item type picks a view type, and the view type picks the layout and holder. Holders get
 * their callbacks and the linked-article map when they are created. A show-more click reports its
 * position and hidden items to the caller, which can then call replaceItemsAt to splice those
 * items into the list. Because holders keep the map reference they were built with,
 * setLinkedArticleIds only reaches holders created after it runs.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.melvinia.beacon.core.domain.conversation.ConversationOwner
import com.melvinia.beacon.internal.data.extensions.relativeTime
import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.common.adapter.BaseListAdapter
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.presentation.extensions.ui.hide
import com.melvinia.beacon.internal.presentation.extensions.ui.invisible
import com.melvinia.beacon.internal.presentation.extensions.ui.handleUrlClicks
import com.melvinia.beacon.internal.presentation.extensions.ui.setEnabledState
import com.melvinia.beacon.internal.presentation.extensions.ui.setupLinks
import com.melvinia.beacon.internal.presentation.extensions.ui.show
import com.melvinia.beacon.internal.presentation.extensions.ui.throttledClick
import com.melvinia.beacon.ui.R

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.hs_beacon_item_conversation.*
import kotlinx.android.synthetic.main.hs_beacon_item_conversation_show_more.*

internal class ConversationAdapter(
    private val conversationId: String,
    private val attachmentClick: (BeaconAttachment, String) -> Unit,
    private val showMoreClicked: (startingPosition: Int, list: List<ConversationAdapterItem>) -> Unit,
    private val stringResolver: StringResolver,
    private val hyperlinkClicked: (link: String, linkedArticleIds: Map<String, String>) -> Unit
) : BaseListAdapter<ConversationAdapterItem>(conversationDiffCallback()) {

    // Read only in onCreateItemViewHolder. Holders that already exist keep the map they were
    // given, and clear resets this field to empty.
    private var linkedArticleIds: Map<String, String> = mapOf()

    // Only the show-more type has its own layout; every other type, TYPE_MESSAGE included, falls
    // back to the message layout.
    private fun getItemLayout(viewType: Int): Int {
        return when (viewType) {
            TYPE_SHOW_MORE -> R.layout.hs_beacon_item_conversation_show_more
            else -> R.layout.hs_beacon_item_conversation
        }
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): BaseListAdapter.BaseViewHolder<ConversationAdapterItem> {
        val inflater = LayoutInflater.from(parent.context)
        // resolveItemViewType only produces the two companion constants, so the throwing branch
        // covers any other value reaching this method.
        return when (viewType) {
            TYPE_MESSAGE -> MessageViewHolder(
                inflater.inflate(getItemLayout(viewType), parent, false),
                attachmentClick,
                conversationId,
                stringResolver,
                hyperlinkClicked,
                linkedArticleIds
            )
            TYPE_SHOW_MORE -> ShowMoreViewHolder(
                inflater.inflate(getItemLayout(viewType), parent, false),
                showMoreClicked,
                stringResolver
            )
            else -> throw IllegalStateException("Unknown ViewType \"$viewType\" received")
        }
    }

    // Also drops the linked article IDs, so holders created after a clear get an empty map.
    override fun clear() {
        super.clear()
        linkedArticleIds = mapOf()
    }

    // The code assumes the show-more row is the last item and that startingPosition is still valid
    // once it is gone. For example, with five rows and startingPosition 2, it removes index 4,
    // then index 2, then inserts the new items starting at index 2. If startingPosition is at or
    // past the new size, removeAt throws IndexOutOfBoundsException.
    fun replaceItemsAt(
        startingPosition: Int,
        items: List<ConversationAdapterItem>
    ) {
        // Edits a copy made by toMutableList, so currentList is never changed in place.
        with(currentList.toMutableList()) {
            // Remove show more button
            val showMorePosition = lastIndex
            removeAt(showMorePosition)

            // Remove item to display first new item
            removeAt(startingPosition)

            // Add new items to the list
            addAll(startingPosition, items)

            // Hands the edited copy to submitList, which diffs it against the current list using
            // the adapter's diff callback.
            submitList(this)
        }
    }

    // Holders keep the map they were created with, so this only affects rows inflated afterwards.
    fun setLinkedArticleIds(ids: Map<String, String>) {
        linkedArticleIds = ids
    }

    // The when is exhaustive over the sealed item types, so no else branch is needed.
    override fun resolveItemViewType(position: Int): Int = when (getItem(position)) {
        is ConversationAdapterItem.Message -> TYPE_MESSAGE
        is ConversationAdapterItem.ShowMore -> TYPE_SHOW_MORE
    }

    // Implementing LayoutContainer lets the synthetic view references in the subclasses resolve
    // through containerView.
    internal sealed class ConversationViewHolder(
        override val containerView: View
    ) : BaseListAdapter.BaseViewHolder<ConversationAdapterItem>(containerView), LayoutContainer

    internal class MessageViewHolder(
        containerView: View,
        private val attachmentClick: (BeaconAttachment, String) -> Unit,
        private val conversationId: String,
        private val stringResolver: StringResolver,
        private val hyperlinkClicked: (link: String, linkedArticleIds: Map<String, String>) -> Unit,
        private val linkedArticleIds: Map<String, String>
    ) : ConversationViewHolder(containerView) {

        private fun bindHeader() {
            // Joins the two labels with ". ", for example "Messaged. Received".
            val header = "${stringResolver.messagedLabel()}. ${stringResolver.receivedLabel()}"
            messagedReceived.text = header
        }

        private fun bindOwner(owner: ConversationOwner.User) {
            // Holders are recycled, so each owner branch sets the visibility of every owner view
            // it uses, both shown and hidden.
            messagedReceived.hide()

            ownerImage.apply {
                renderAvatarOrInitials(owner.image, owner.initials)
                show()
            }

            val name = owner.name
            // A null name hides the label, so a recycled row cannot keep showing a previous
            // owner's name.
            if (name != null) {
                ownerLabel.apply {
                    text = name
                    show()
                }
            } else {
                ownerLabel.hide()
            }
        }

        private fun bindDate(dateString: String) {
            // Formats createdAt as elapsed time using the resolver's localized strings.
            val timeElapsed = relativeTime(dateString, stringResolver.relativeTimeStrings())
            threadDate.text = timeElapsed
        }

        private fun bindBody(
            bodyText: String,
            linkedArticleIds: Map<String, String>,
            hyperlinkClicked: (link: String, linkedArticleIds: Map<String, String>) -> Unit
        ) {
            // The else branch calls show, which re-shows a body hidden by an earlier bind of the
            // same recycled holder.
            if (bodyText.isEmpty()) {
                threadBody.hide()
            } else {
                with(threadBody) {
                    text = bodyText
                    // LinkMovementMethod makes link spans in the text respond to taps.
                    movementMethod = LinkMovementMethod.getInstance()
                    setupLinks()
                    // Each tapped link is forwarded together with the map this holder received at
                    // creation.
                    handleUrlClicks { link -> hyperlinkClicked(link, linkedArticleIds) }
                    show()
                }
            }
        }

        private fun bindAttachments(
            attachments: List<BeaconAttachment>,
            attachmentClick: (BeaconAttachment, String) -> Unit,
            conversationId: String
        ) {
            if (attachments.isEmpty()) {
                attachmentsContainer.hide()
            } else {
                // Clears attachment rows from an earlier bind so they do not stack on reuse.
                attachmentsContainer.removeAllViews()

                attachments.forEach { attachment ->
                    LayoutInflater.from(itemView.context)
                        .inflate(
                            R.layout.hs_beacon_view_conversation_attachment,
                            attachmentsContainer,
                            false
                        )
                        .let { it as TextView }
                        .apply {
                            text = attachment.filename
                            // The click passes both the attachment and the adapter's
                            // conversationId.
                            setOnClickListener { attachmentClick(attachment, conversationId) }

                            // The view is inflated with attachToRoot false and then added by hand,
                            // after its text and listener are set.
                            attachmentsContainer.addView(this)
                        }
                }

                attachmentsContainer.show()
            }
        }

        /**
         * Used for bot owners: the image is hidden, the anonymous name is shown, and the header's
         * enabled state follows showMessagedReceived.
         */
        private fun bindAnonymousOwner(enabled: Boolean) {
            ownerImage.hide()
            ownerLabel.apply {
                text = stringResolver.anonymousOwnerName()
                show()
            }
            messagedReceived.show()
            messagedReceived.setEnabledState(enabled)
        }

        /**
         * Used for anonymous owners; all three owner views are hidden.
         */
        private fun hideOwner() {
            messagedReceived.hide()
            ownerImage.hide()
            ownerLabel.hide()
        }

        private fun bindUnreadIndicator(isUnread: Boolean) {
            if (isUnread) {
                unreadIndicator.show()
            } else {
                unreadIndicator.invisible()
            }
        }

        /**
         * The cast holds because only message items map to TYPE_MESSAGE. itemClick is not used
         * here.
         */
        override fun bind(item: ConversationAdapterItem, itemClick: (ConversationAdapterItem) -> Unit) {
            (item as ConversationAdapterItem.Message)
                .conversation
                .let { conversation ->
                    bindHeader()

                    // Covers all three owner kinds, and each branch sets the header and owner
                    // views itself.
                    when (val owner = conversation.owner) {
                        is ConversationOwner.User -> bindOwner(owner)
                        is ConversationOwner.Bot -> bindAnonymousOwner(conversation.showMessagedReceived)
                        is ConversationOwner.Anonymous -> hideOwner()
                    }

                    bindDate(conversation.createdAt)
                    // The indicator shows when the conversation is not read.
                    bindUnreadIndicator(conversation.isRead.not())
                    bindBody(conversation.body, linkedArticleIds, hyperlinkClicked)
                    bindAttachments(conversation.attachments, attachmentClick, conversationId)
                }
        }
    }

    // Binds the show-more label and reports the click back through showMoreClicked.
    internal class ShowMoreViewHolder(
        containerView: View,
        private val showMoreClicked: (startingPosition: Int, list: List<ConversationAdapterItem>) -> Unit,
        private val stringResolver: StringResolver
    ) : ConversationViewHolder(containerView) {

        override fun bind(item: ConversationAdapterItem, itemClick: (ConversationAdapterItem) -> Unit) {
            with(showMore) {
                text = stringResolver.showMoreLabel()

                throttledClick {
                    // adapterPosition is read when the click happens, not when the row is bound,
                    // so it reflects the row's position at click time.
                    val startingPosition = adapterPosition
                    // These are the hidden items carried by the ShowMore row, later passed to
                    // replaceItemsAt by the caller.
                    val conversations = (item as ConversationAdapterItem.ShowMore).items
                    showMoreClicked(startingPosition, conversations)
                }
            }
        }
    }

    companion object {
        /**
         * View type constants; getItemLayout and onCreateItemViewHolder both switch on these two
         * values.
         */
        private const val TYPE_MESSAGE = -1
        private const val TYPE_SHOW_MORE = -2
    }
}
