/*
 * Holds the conversation thread's models and reducer. ConversationReducer handles Load by loading
 * the conversation, caching it and mapping the thread repository's items into rows, all in one
 * ConversationState. Reply sends the text, fires ReplySent and then runs the same load. The diff
 * callback tells the thread list which rows are the same. The small helpers decide whether a
 * conversation can be opened and start ConversationActivity for an id.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import android.content.Intent
import androidx.recyclerview.widget.DiffUtil
import com.melvinia.beacon.core.domain.conversation.ConversationOwner
import com.melvinia.beacon.core.domain.feature.conversation.ConversationCache
import com.melvinia.beacon.core.domain.feature.conversation.ConversationMapper
import com.melvinia.beacon.core.domain.feature.conversation.ConversationSender
import com.melvinia.beacon.core.domain.feature.conversation.ConversationUpdater
import com.melvinia.beacon.core.domain.feature.thread.ThreadRepository
import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.presentation.common.SchedulerProvider
import com.melvinia.beacon.internal.presentation.mvi.legacy.Action
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.mvi.legacy.load

/** One message of a conversation as the thread list shows it. */
internal data class ConversationThread(
    val id: String,
    val owner: ConversationOwner,
    val showMessagedReceived: Boolean,
    val createdAt: String,
    val isRead: Boolean,
    val body: String,
    val attachments: List<BeaconAttachment>
)

/**
 * A thread row is either one message or a ShowMore row holding the items it stands for.
 */
internal sealed class ConversationAdapterItem {
    data class Message(val conversation: ConversationThread) : ConversationAdapterItem()
    data class ShowMore(val items: List<ConversationAdapterItem>) : ConversationAdapterItem()
}

internal fun conversationDiffCallback() = object : DiffUtil.ItemCallback<ConversationAdapterItem>() {
    override fun areItemsTheSame(oldItem: ConversationAdapterItem, newItem: ConversationAdapterItem) =
        if (oldItem is ConversationAdapterItem.Message && newItem is ConversationAdapterItem.Message) {
            oldItem.conversation.id == newItem.conversation.id
        } else {
            oldItem is ConversationAdapterItem.ShowMore && newItem is ConversationAdapterItem.ShowMore
        }

    // Both subclasses are data classes, so a ShowMore with a different item list counts as a
    // content change.
    override fun areContentsTheSame(oldItem: ConversationAdapterItem, newItem: ConversationAdapterItem) = oldItem == newItem
}

/** A row of the previous-conversations list. */
internal sealed class Conversation {
    /**
     * The wrapped ConversationApi may be null.
     */
    data class ConversationItem(val conversation: ConversationApi?) : Conversation()
}

/** A conversation can be opened unless it was deleted. */
internal fun ConversationApi.isEnabled(): Boolean = status != "deleted"

/**
 * Intent extra key; ConversationScreen reads it to choose between the list and one thread.
 */
internal const val EXTRA_CONVERSATION_ID = "com.melvinia.beacon.CONVERSATION_ID"

/** Opens the thread of one conversation: this screen again, for that id. */
internal fun ConversationActivity.openConversation(id: String) =
    startActivity(Intent(this, ConversationActivity::class.java).putExtra(EXTRA_CONVERSATION_ID, id))

internal sealed class ConversationAction : Action {
    data class Load(val id: String) : ConversationAction()
    data class Reply(val id: String, val text: String) : ConversationAction()
}

internal data class ConversationState(val conversation: ConversationApi, val items: List<ConversationAdapterItem>) : ViewState

internal object ReplySent : ViewEvent

/** A conversation's thread; a cached copy shows first while the fresh one loads. */
internal class ConversationReducer(
    private val conversationMapper: ConversationMapper,
    private val conversationUpdater: ConversationUpdater,
    private val conversationSender: ConversationSender,
    private val threadRepository: ThreadRepository,
    private val conversationCache: ConversationCache,
    private val schedulerProvider: SchedulerProvider
) : BaseBeaconViewStateReducer() {

    override fun reduce(action: Action, state: ViewState) {
        when (action) {
            is ConversationAction.Load -> load(schedulerProvider.main) { show(action.id) }
            is ConversationAction.Reply -> load(schedulerProvider.main) {
                // The reply must return before ReplySent is dispatched. show then reloads the
                // conversation and its threads.
                conversationSender.reply(action.id, action.text)
                dispatchEvent(ReplySent)
                show(action.id)
            }
        }
    }

    private suspend fun show(id: String) {
        // Every load writes the fetched conversation into ConversationCache before any state is
        // set.
        val conversation = conversationUpdater.load(id).also { conversationCache.put(it) }
        // Threads are fetched for the same id after the conversation, so each state carries both
        // together.
        setState(ConversationState(conversation, conversationMapper.toItems(threadRepository.threads(id).items)))
    }
}
