/*
 * Sends a reply's text to an existing conversation by handing it to BeaconRepository.submitNote.
 */
package com.melvinia.beacon.core.data.remote

import com.melvinia.beacon.core.domain.repository.BeaconRepository

class ComposeReplyDataSource(private val repository: BeaconRepository) {
    suspend fun sendReply(conversationId: String, text: String) = repository.submitNote(conversationId, text)
}
