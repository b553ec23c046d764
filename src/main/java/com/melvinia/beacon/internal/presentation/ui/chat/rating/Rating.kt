/*
 * Models the rating flow after a chat. The rating view sends RatingEvents to RatingReducer, which
 * copies RatingState into its next stage and emits RatingEffects. PublishResult carries the final
 * RatingResult (rated, skipped or dismissed) out to the chat screen. RatingState derives the
 * characters left, whether submit is allowed and the counter colour from the feedback text.
 * ratingModule registers a factory for a StateViewModel around a fresh RatingReducer, and the two
 * extensions bind an MviView to a state saver and to a lifecycle.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

import androidx.lifecycle.LifecycleOwner
import com.melvinia.beacon.internal.presentation.mvi.base.BaseViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.base.MviView
import com.melvinia.beacon.internal.presentation.mvi.base.StateViewModel
import com.melvinia.beacon.internal.presentation.ui.chat.model.AssignedAgent
import com.melvinia.beacon.ui.R
import org.koin.core.qualifier.named
import org.koin.dsl.module
import java.io.Serializable

internal sealed class RatingEvent {
    object PositiveRatingClicked : RatingEvent()
    object NeutralRatingClicked : RatingEvent()
    object NegativeRatingClicked : RatingEvent()
    object RatingSelectedTransitionDone : RatingEvent()
    object FeedbackFieldClicked : RatingEvent()
    data class FeedbackChanged(val feedback: String) : RatingEvent()
    data class DoneClicked(val feedback: String) : RatingEvent()
    object NoThanksClicked : RatingEvent()
    object ConfirmClicked : RatingEvent()
    object RatingDismissed : RatingEvent()
    object DiscardChangesConfirmed : RatingEvent()
    data class AssignedAgentChanged(val assignedAgent: AssignedAgent) : RatingEvent()
    object StateRestored : RatingEvent()
}

internal enum class RatingStage { IDLE, RATING, ADDING_FEEDBACK_COLLAPSED, ADDING_FEEDBACK_EXPANDED, RATING_SENT, RATING_SKIPPED }

/**
 * Starts in RATING with nothing selected and empty feedback.
 */
internal data class RatingState(
    val stage: RatingStage = RatingStage.RATING,
    val selectedRating: Selection? = null,
    val feedback: String = "",
    val assignedAgent: AssignedAgent? = null,
    val isFeedbackExpanded: Boolean = false
) : Serializable {
    enum class Selection { POSITIVE, NEUTRAL, NEGATIVE }

    /** Characters left. */
    val feedbackCharCount: Int get() = MAX_FEEDBACK_LENGTH - feedback.length
    /**
     * Needs a selection and at most MAX_FEEDBACK_LENGTH characters. With -20 left, submit is off
     * even when a rating is picked.
     */
    val isSubmitEnabled: Boolean get() = selectedRating != null && feedbackCharCount >= 0
    /**
     * Yields a colour resource id, switching to the over-limit colour once the count drops below
     * zero.
     */
    val charCountColor: Int
        get() = if (feedbackCharCount < 0) R.color.hs_beacon_rating_char_count_over else R.color.hs_beacon_rating_char_count

    companion object {
        const val MAX_FEEDBACK_LENGTH = 500
    }
}

/** What the rating view reports to the chat screen when it is done. */
internal sealed class RatingResult {
    data class Rated(val rating: RatingState.Selection, val feedback: String) : RatingResult()
    object Skipped : RatingResult()
    object Dismissed : RatingResult()
}

internal sealed class RatingEffect {
    data class PublishResult(val result: RatingResult) : RatingEffect()
    object ShowDiscardDialog : RatingEffect()
    object ObserveTransitionChanges : RatingEffect()
}

/**
 * The rating flow after a chat ends: pick a rating, optionally write feedback, send or skip.
 */
internal class RatingReducer : BaseViewStateReducer<RatingEvent, RatingState, RatingEffect>() {

    /**
     * Each new reducer starts from the default RatingState.
     */
    override fun initialState() = RatingState()

    override fun reduce(action: RatingEvent, state: RatingState) {
        when (action) {
            RatingEvent.PositiveRatingClicked -> select(state, RatingState.Selection.POSITIVE)
            RatingEvent.NeutralRatingClicked -> select(state, RatingState.Selection.NEUTRAL)
            RatingEvent.NegativeRatingClicked -> select(state, RatingState.Selection.NEGATIVE)
            // Opening the feedback field sets both the stage and isFeedbackExpanded.
            RatingEvent.FeedbackFieldClicked ->
                postState(state.copy(stage = RatingStage.ADDING_FEEDBACK_EXPANDED, isFeedbackExpanded = true))
            is RatingEvent.FeedbackChanged -> postState(state.copy(feedback = action.feedback))
            is RatingEvent.DoneClicked ->
                postState(state.copy(feedback = action.feedback, stage = RatingStage.RATING_SENT, isFeedbackExpanded = false))
            // With no selection nothing is posted, so Confirm has no effect.
            RatingEvent.ConfirmClicked -> state.selectedRating?.let {
                postEvent(RatingEffect.PublishResult(RatingResult.Rated(it, state.feedback)))
            }
            // The state moves to RATING_SKIPPED before the Skipped result is published.
            RatingEvent.NoThanksClicked -> {
                postState(state.copy(stage = RatingStage.RATING_SKIPPED, isFeedbackExpanded = false))
                postEvent(RatingEffect.PublishResult(RatingResult.Skipped))
            }
            // Feedback that has not been sent triggers the discard dialog instead of closing. With
            // empty feedback, or after RATING_SENT, Dismissed is published at once.
            // DiscardChangesConfirmed later publishes the same result.
            RatingEvent.RatingDismissed ->
                if (state.feedback.isNotEmpty() && state.stage != RatingStage.RATING_SENT) postEvent(RatingEffect.ShowDiscardDialog)
                else postEvent(RatingEffect.PublishResult(RatingResult.Dismissed))
            RatingEvent.DiscardChangesConfirmed -> postEvent(RatingEffect.PublishResult(RatingResult.Dismissed))
            is RatingEvent.AssignedAgentChanged -> postState(state.copy(assignedAgent = action.assignedAgent))
            RatingEvent.StateRestored -> postEvent(RatingEffect.ObserveTransitionChanges)
            // No state change and no effect.
            RatingEvent.RatingSelectedTransitionDone -> Unit
        }
    }

    /**
     * Picking or changing a rating moves to ADDING_FEEDBACK_COLLAPSED and keeps any feedback
     * already written.
     */
    private fun select(state: RatingState, selection: RatingState.Selection) =
        postState(state.copy(selectedRating = selection, stage = RatingStage.ADDING_FEEDBACK_COLLAPSED))
}

internal val ratingModule = module {
    // A Koin factory, so each lookup of this name yields a new view model and a new reducer.
    factory(named("CV_CHAT_RATING")) { StateViewModel("chat_rating", RatingReducer()) }
}

internal fun <A, S : Any, E : Any> MviView<A, S, E>.createPresenter() = MviView.MviViewBinder.stateSaverFor(this)

internal fun <A, S : Any, E : Any> MviView<A, S, E>.observeLifecycle(lifecycleOwner: LifecycleOwner) =
    MviView.MviViewBinder.bind(this, lifecycleOwner)
