/*
 * Converts between API date strings and OffsetDateTime in ISO offset format, and words a past date
 * relative to now.
 */
package com.melvinia.beacon.internal.data.extensions

import com.melvinia.beacon.internal.presentation.common.RelativeTimeStrings
import org.threeten.bp.Duration
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter

internal fun String.parseToOffsetDateTime(): OffsetDateTime =
    OffsetDateTime.parse(this, DateTimeFormatter.ISO_OFFSET_DATE_TIME)

internal fun OffsetDateTime.formatToApi(): String = format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

/**
 * "just now", "5 minutes ago", "3 hours ago", "2 days ago", ... for an API date.
 */
internal fun relativeTime(dateString: String, strings: RelativeTimeStrings, now: OffsetDateTime = OffsetDateTime.now()): String {
    // A date in the future is clamped to zero and reads as just now.
    val seconds = Duration.between(dateString.parseToOffsetDateTime(), now).seconds.coerceAtLeast(0)
    return when {
        seconds < 60 -> strings.justNow
        // 90 seconds gives minutesAgo filled with 1.
        seconds < 3600 -> strings.minutesAgo.format(seconds / 60)
        // Integer division truncates: 7199 seconds still gives 1.
        seconds < 86400 -> strings.hoursAgo.format(seconds / 3600)
        else -> strings.daysAgo.format(seconds / 86400)
    }
}
