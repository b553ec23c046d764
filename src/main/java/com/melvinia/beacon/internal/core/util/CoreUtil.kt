package com.melvinia.beacon.internal.core.util

import org.threeten.bp.LocalDateTime

interface DeviceTime {
    fun getNow(): LocalDateTime
}

interface UrlValidator {
    fun isValid(url: String, maxLength: Int): Boolean
}

/**
 * Frames a developer message between arrow lines so it stands out in the log, one line per entry.
 */
internal class ArrowLogMessageWrapper {
    fun wrap(message: String): List<String> {
        val arrows = "-".repeat(20) + ">"
        return listOf(arrows, message, arrows)
    }
}
