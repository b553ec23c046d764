package com.melvinia.beacon.core.domain.conversation

/** Who wrote a message of a conversation. */
sealed class ConversationOwner {
    data class User(val name: String?, val initials: String?, val image: String?) : ConversationOwner()
    object Bot : ConversationOwner()
    object Anonymous : ConversationOwner()
}
