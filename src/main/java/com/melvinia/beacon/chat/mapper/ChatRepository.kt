package com.melvinia.beacon.chat.mapper

import com.melvinia.beacon.core.domain.repository.ConfigFetchMode
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB

/** Makes ids for events created on this device. */
internal interface IdGenerator {
    fun newId(): String
}

/** The current chat; CACHE reads only the chat kept on the device. */
internal interface ChatRepository {
    suspend fun getChatEnvelope(mode: ConfigFetchMode): ChatEnvelopeDB?
}
