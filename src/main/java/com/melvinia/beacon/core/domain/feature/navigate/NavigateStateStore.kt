package com.melvinia.beacon.core.domain.feature.navigate

/** Where the help centre should open next (e.g. "article:<id>", "ask", "previous_messages"); read once. */
class NavigateStateStore {
    private var pending: String? = null

    fun set(destination: String) {
        pending = destination
    }

    fun take(): String? = pending.also { pending = null }
}
