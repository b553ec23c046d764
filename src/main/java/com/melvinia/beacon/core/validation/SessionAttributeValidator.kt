/*
 * Drops session attributes whose key is blank or longer than 200 characters, or whose value is
 * longer than 10,000 characters. filterAttributes returns a new map holding only the entries that
 * pass.
 */
package com.melvinia.beacon.core.validation

import timber.log.Timber

class SessionAttributeValidator {
  companion object {
    private const val maxKeyLength = 200
    private const val maxValueLength = 10000
  }

  private fun isValidKey(key: String): Boolean = key.isNotBlank() && key.length <= maxKeyLength

  private fun isValidEntry(entry: Map.Entry<String, String>): Boolean {
    // A 201-character key fails this check, so its entry is logged by key and left out of the
    // result.
    return (isValidKey(entry.key) && isValidValue(entry.value)).also { valid ->
      if (!valid) {
        Timber.d("Session Attribute {${entry.key}} removed as it failed validation")
      }
    }
  }

  private fun isValidValue(value: String): Boolean = value.length <= maxValueLength

  fun filterAttributes(sessionAttributes: Map<String, String>) =
    sessionAttributes.filter(this::isValidEntry)
}
