package com.melvinia.beacon.core.util

// Checks the address with the bundled e-mail validator
fun String.isValidEmail(): Boolean {
  return b.a.a.a.a.b_2.a(false, true).a(this)
}
