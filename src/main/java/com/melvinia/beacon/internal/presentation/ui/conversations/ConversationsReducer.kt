/*
 * Loads the conversation list one page at a time from the inbox repository and joins each new page
 * onto the conversations already held in state. Load starts over at page 1 with an empty list.
 * LoadMore asks for the next page only when the current state is a ConversationsState with hasMore
 * set. Every page also rereads the unread count from the conversations repository.
 */
package com.melvinia.beacon.internal.presentation.ui.conversations

import com.melvinia.beacon.core.domain.feature.conversation.ConversationsRepository
import com.melvinia.beacon.core.domain.feature.message.InboxRepository
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.presentation.mvi.legacy.Action
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.mvi.legacy.load

internal sealed class ConversationsAction : Action {
    object Load : ConversationsAction()
    object LoadMore : ConversationsAction()
}

internal data class ConversationsState(
    val conversations: List<ConversationApi>,
    val page: Int,
    val hasMore: Boolean,
    val unreadCount: Int
) : ViewState

/** The user's previous conversations, a page at a time. */
internal class ConversationsReducer(
    private val inboxRepository: InboxRepository,
    private val conversationsRepository: ConversationsRepository
) : BaseBeaconViewStateReducer() {

    override fun reduce(action: Action, state: ViewState) {
        val current = state as? ConversationsState
        when (action) {
            ConversationsAction.Load -> load { page(emptyList(), 1) }
            ConversationsAction.LoadMore -> if (current != null && current.hasMore) {
                load { page(current.conversations, current.page + 1) }
            }
        }
    }

    private suspend fun page(before: List<ConversationApi>, page: Int) {
        val result = inboxRepository.conversations(page)
        // hasMore is page < result.pages: page 2 of 3 leaves it true, and page 3 of 3 sets it
        // false, so later LoadMore actions are ignored.
        setState(ConversationsState(before + result.items, page, page < result.pages, conversationsRepository.unreadCount()))
    }
}
