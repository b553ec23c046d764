package com.melvinia.beacon.core.domain.reply

import com.melvinia.beacon.core.domain.repository.BeaconRepository

/** Whether the user has conversations to go back to from the home screen. */
class ComposeReplyRepository(private val repository: BeaconRepository) {
    suspend fun hasUnreadReplies(): Boolean = repository.getUnreadCount() > 0
}
