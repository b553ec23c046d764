package com.melvinia.beacon.core.util

/**
 * Makes a `when` used as a statement an expression, so the compiler checks it covers every case.
 */
internal fun <T> T.exhaustive(): T = this
