/*
 * Saves and restores a view's current state in a Bundle under a key built from the view name; for
 * example, viewName "Home" gives "Home_SAVED_STATE".
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import android.os.Bundle
import java.io.Serializable
import timber.log.Timber

internal class ViewStateSaver<A, S : Any, E : Any>(
    private val viewModel: StateViewModel<A, S, E>
) {
    private val key = viewModel.getViewName() + "_SAVED_STATE"

    fun restore(bundle: Bundle) {
        val value = bundle.getSerializable(key)

        if (value != null) {
            @Suppress("UNCHECKED_CAST")
            viewModel.getReducer().pushStateImmediate(value as S, true)
        }
    }

    fun save(bundle: Bundle) {
        val state = viewModel.getReducer().currentState()

        if (state is Serializable) {
            bundle.putSerializable(key, state)
        } else {
            // Non-Serializable states are not stored, so a later restore finds no value and pushes
            // nothing.
            Timber.w("Called savedState with a non serializable state. Skipping.")
        }
    }
}
