/*
 * Cleans the name, company and avatar user attributes and returns them in a check result. Name and
 * company longer than 60 characters are cut to their first 60. The avatar is kept only if the URL
 * validator accepts it under a 200-character limit. Null inputs pass through as null.
 */
package com.melvinia.beacon.core.validation

import com.melvinia.beacon.internal.core.model.SpecialUserAttributesCheckResult
import com.melvinia.beacon.internal.core.util.UrlValidator
import timber.log.Timber

class SpecialUserAttributesValidator(
  private val urlValidator: UrlValidator
) {
  companion object {
    private const val MAX_SPECIAL_ATTRIBUTE_LENGTH = 60
    private const val MAX_URL_STRING_LENGTH = 200
  }

  private fun truncateValue(value: String?): String? {
    return value?.let {
      if (value.length > MAX_SPECIAL_ATTRIBUTE_LENGTH) {
        // A 75-character name keeps characters 0 to 59, and the full original value is logged.
        value.substring(0, MAX_SPECIAL_ATTRIBUTE_LENGTH).also {
          Timber.d("Special attribute with value: $value was truncated to $it as it exceeded max length")
        }
      } else {
        value
      }
    }
  }

  private fun validateUrlValue(value: String?): String? {
    return value?.let {
      if (!urlValidator.isValid(value, MAX_URL_STRING_LENGTH)) {
        Timber.d("Special attribute with value: $value removed as it failed validation")
        null
      } else {
        value
      }
    }
  }

  fun checkSpecialAttributes(name: String?, company: String?, avatar: String?): SpecialUserAttributesCheckResult {
    return SpecialUserAttributesCheckResult(
      truncateValue(name),
      truncateValue(company),
      validateUrlValue(avatar)
    )
  }
}
