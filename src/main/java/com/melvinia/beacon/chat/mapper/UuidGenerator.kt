/*
 * Supplies random UUID strings as IDs through the IdGenerator interface.
 */
package com.melvinia.beacon.chat.mapper

import java.util.UUID

internal class UuidGenerator : IdGenerator {
    override fun newId(): String = UUID.randomUUID().toString()
}
