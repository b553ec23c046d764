/*
 * Adapts a Kotlin lambda to Runnable so it can be posted to a view.
 */
package com.melvinia.beacon.internal.presentation.extensions.ui

internal class CallbackRunnable(private val callback: () -> Unit) : Runnable {
    override fun run() = callback.invoke()
}
