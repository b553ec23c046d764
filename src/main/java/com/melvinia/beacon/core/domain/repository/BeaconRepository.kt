/*
 * Declares the server operations that the feature repositories call, each a suspend function to be
 * called from a coroutine. Paged calls take a page number, which the feature classes default to 1,
 * and getConfig takes a ConfigFetchMode.
 */
package com.melvinia.beacon.core.domain.repository

import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.CustomField

/** CACHE reads only what is stored, REMOTE_ONLY always fetches, DEFAULT fetches when stale or invalid. */
enum class ConfigFetchMode { CACHE, REMOTE_ONLY, DEFAULT }

interface BeaconRepository {
    suspend fun getConversations(page: Int): BeaconConversationsApi
    /**
     * MessageRepository.customFields calls this in DEFAULT mode right before getCustomFields.
     */
    suspend fun getConfig(mode: ConfigFetchMode): BeaconConfigApi
    suspend fun searchArticles(query: String, pageNumber: Int): ArticleSearchResponseApi
    suspend fun submitArticleFeedback(articleId: String, feedback: ArticleFeedbackBodyApi)
    suspend fun submitNote(conversationId: String, message: String)
    suspend fun getArticle(id: String): ArticleDetailsApi
    suspend fun getArticles(): List<ArticleApi>
    suspend fun getConversationThreads(conversationId: String, page: Int): ConversationThreadsApi
    suspend fun getConversation(conversationId: String): ConversationApi
    /**
     * ComposeReplyRepository treats any count above zero as unread replies.
     */
    suspend fun getUnreadCount(): Int
    suspend fun getCustomFields(): List<CustomField>
    suspend fun getAgents(): List<BeaconAgent>
}
