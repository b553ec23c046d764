package com.melvinia.beacon.core.data.chat.mapper.participant

import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.UserApi

/**
 * Customers and agents are numbered apart, so a participant is known by type and id together,
 * e.g. "agent:12". A user without an id has no participant id.
 */
internal object ParticipantIds {
    fun participantId(user: UserApi): String? =
        user.id?.takeIf { it.isNotEmpty() }?.let { if (it.contains(':')) it else "${user.type?.name ?: "customer"}:$it" }

    fun participantId(user: UserDB): String? = user.id?.takeIf { it.isNotEmpty() }
}
