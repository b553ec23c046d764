/*
 * Contract for a view that renders states and reacts to one-shot events from its StateViewModel.
 * MviViewBinder wires these up for a lifecycle owner and builds the saver that keeps the state in
 * a Bundle.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.melvinia.beacon.core.presentation.livedata.EventObserver

internal interface MviView<A, S : Any, E : Any> {

    val viewModel: StateViewModel<A, S, E>

    fun render(viewState: S, restoring: Boolean)

    fun reactTo(viewEvent: E)

    object MviViewBinder {
        fun <A, S : Any, E : Any> stateSaverFor(
            view: MviView<A, S, E>
        ) = ViewStateSaver<A, S, E>(view.viewModel)

        fun <A, S : Any, E : Any> bind(
            view: MviView<A, S, E>,
            lifecycleOwner: LifecycleOwner
        ) {
            // Registers the reducer as a lifecycle observer before the state and event observers
            // are attached.
            view.viewModel.observe(lifecycleOwner)
            view.viewModel.getStates().observe(lifecycleOwner, Observer { (viewState, restoring) ->
                view.render(viewState, restoring)
            })
            view.viewModel.getEvents().observe(lifecycleOwner, EventObserver {
                view.reactTo(it)
            })
        }
    }
}
