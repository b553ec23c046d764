/*
 * These read string preferences, turning a missing entry into an empty string or a given default.
 */
package com.melvinia.beacon.core.util

import android.content.SharedPreferences

internal fun SharedPreferences.getStringOrEmpty(key: String) = getString(key, null).orEmpty()

internal fun SharedPreferences.getStringOrDefault(key: String, defaultValue: String) = getString(key, null)
      ?: defaultValue
