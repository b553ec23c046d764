package com.melvinia.beacon.model

/**
 * Capitalizes only the first character, so "hello" becomes "Hello".
 */
internal object CapitalizeFirst : (String) -> String {
    override fun invoke(str: String) = str.capitalize()
}
