package com.melvinia.beacon.core.util

import org.apache.commons.validator.routines.EmailValidator

// Checks the address with the bundled e-mail validator
fun String.isValidEmail(): Boolean {
  return EmailValidator.getInstance(false, true).isValid(this)
}
