package com.melvinia.beacon.core.domain.feature.conversation

import com.melvinia.beacon.core.domain.conversation.ConversationOwner
import com.melvinia.beacon.core.domain.repository.BeaconRepository
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ThreadApi
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationAdapterItem
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationThread
import java.util.concurrent.ConcurrentHashMap

/** How many conversations have replies the user has not read. */
class ConversationsRepository(private val repository: BeaconRepository) {
    suspend fun unreadCount(): Int = repository.getUnreadCount()
}

/** Conversations opened in this session, shown at once when opened again. */
class ConversationCache {
    private val conversations = ConcurrentHashMap<String, ConversationApi>()
    fun get(id: String): ConversationApi? = conversations[id]
    fun put(conversation: ConversationApi) {
        conversations[conversation.id] = conversation
    }
}

/** Fetching a conversation marks it read on the server. */
class ConversationUpdater(private val repository: BeaconRepository) {
    suspend fun load(id: String): ConversationApi = repository.getConversation(id)
}

class ConversationSender(private val repository: BeaconRepository) {
    suspend fun reply(conversationId: String, text: String) = repository.submitNote(conversationId, text)
}

/** Reply drafts by conversation, kept while the app runs. */
class ComposeRepository {
    private val drafts = ConcurrentHashMap<String, String>()
    fun draft(conversationId: String): String = drafts[conversationId].orEmpty()
    fun saveDraft(conversationId: String, text: String) {
        if (text.isEmpty()) drafts.remove(conversationId) else drafts[conversationId] = text
    }
}

/**
 * Threads to rows, newest first: the first [visible] rows, then one "show more" row holding the last
 * visible row again and the rest, which take that row's place when shown.
 */
internal class ConversationMapper(private val visible: Int = 3) {
    fun toItems(threads: List<ThreadApi>): List<ConversationAdapterItem> {
        val rows = threads.map { ConversationAdapterItem.Message(it.toThread()) }
        return if (rows.size <= visible + 1) rows
        else rows.take(visible) + ConversationAdapterItem.ShowMore(rows.drop(visible - 1))
    }

    private fun ThreadApi.toThread() = ConversationThread(
        id = id,
        owner = author?.let { ConversationOwner.User(it.name, it.initials, it.photo) } ?: ConversationOwner.Anonymous,
        showMessagedReceived = author == null,
        createdAt = createdAt,
        isRead = isRead,
        body = body,
        attachments = attachments
    )
}
