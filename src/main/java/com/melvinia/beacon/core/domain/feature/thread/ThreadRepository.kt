/*
 * Fetches one page of a conversation's threads through BeaconRepository, starting at page 1 by
 * default.
 */
package com.melvinia.beacon.core.domain.feature.thread

import com.melvinia.beacon.core.domain.repository.BeaconRepository
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi

class ThreadRepository(private val repository: BeaconRepository) {
    suspend fun threads(conversationId: String, page: Int = 1): ConversationThreadsApi =
        repository.getConversationThreads(conversationId, page)
}
