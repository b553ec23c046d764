/*
 * Supplies the current device-local date and time through the DeviceTime interface.
 */
package com.melvinia.beacon.internal.core.util

import org.threeten.bp.LocalDateTime

internal class AndroidDeviceTime : DeviceTime {
    override fun getNow(): LocalDateTime = LocalDateTime.now()
}
