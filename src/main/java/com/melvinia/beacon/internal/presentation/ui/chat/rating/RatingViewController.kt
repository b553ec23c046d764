/*
 * Runs the chat rating header inside the chat screen's MotionLayout. Taps, text edits and keyboard
 * changes become RatingEvents sent to an injected StateViewModel, and each RatingState that comes
 * back through render becomes icon, text and MotionLayout scene changes. RatingEffects handled in
 * reactTo open the discard dialog, reattach the transition listener or publish the final
 * RatingResult on events. While the header is animating, a layout-change listener and a scroll
 * listener on the chat history share scrollOffset, so the list can be scrolled to make up for the
 * header's change in height. Instances come from create, which also ties the controller to the
 * activity's lifecycle.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

import android.app.Activity
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.motion.widget.TransitionAdapter
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.melvinia.beacon.sdk.core.di.BeaconKoinHolder
import com.melvinia.beacon.core.presentation.livedata.Event
import com.melvinia.beacon.core.presentation.livedata.EventChannel
import com.melvinia.beacon.core.util.exhaustive
import com.melvinia.beacon.internal.presentation.common.BeaconColors
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.presentation.extensions.ui.addTextWatcher
import com.melvinia.beacon.internal.presentation.extensions.ui.applyBeaconColor
import com.melvinia.beacon.internal.presentation.extensions.ui.fadeIn
import com.melvinia.beacon.internal.presentation.extensions.ui.fadeOut
import com.melvinia.beacon.internal.presentation.extensions.ui.hideKeyboard
import com.melvinia.beacon.internal.presentation.extensions.ui.isInLandscape
import com.melvinia.beacon.internal.presentation.extensions.ui.moveCursorToEnd
import com.melvinia.beacon.internal.presentation.extensions.ui.moveCursorToStart
import com.melvinia.beacon.internal.presentation.extensions.ui.requestKeyboardFocus
import com.melvinia.beacon.internal.presentation.mvi.base.MviView
import com.melvinia.beacon.internal.presentation.mvi.base.StateViewModel
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.model.AssignedAgent
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.koin.core.inject
import org.koin.core.qualifier.named
import timber.log.Timber
import java.util.concurrent.atomic.AtomicInteger

internal class RatingViewController private constructor(override val containerView: MotionLayout) :
    MviView<RatingEvent, RatingState, RatingEffect>,
    LayoutContainer,
    BeaconKoinHolder {

    /**
     * Resolved from Koin under the "CV_CHAT_RATING" qualifier. Every dispatch call in this class
     * goes to this instance, and viewModel exposes the same one.
     */
    private val dispatcher: StateViewModel<RatingEvent, RatingState, RatingEffect> by inject(named("CV_CHAT_RATING"))

    override val viewModel: StateViewModel<RatingEvent, RatingState, RatingEffect>
        get() = dispatcher

    /**
     * When this context is not an Activity, observeKeyboardVisibility registers nothing and
     * isKeyboardShown returns false.
     */
    private val viewContext get() = containerView.context

    private val strings: StringResolver by inject()
    private val colors: BeaconColors by inject()

    /**
     * Built by createPresenter on first access, which in this class happens in saveState or
     * restoreState.
     */
    private val presenter by lazy { createPresenter() }

    /**
     * Running total of the scroll dy values that scrollListener records while the list is not
     * idle. layoutChangeListener reads it to limit its correction when the list grows.
     */
    private val scrollOffset = AtomicInteger(0)

    /**
     * publishResult is the only place that writes to this channel.
     */
    private val eventSource = EventChannel<RatingResult>()

    /**
     * Observers receive the RatingResult once a PublishResult effect has been handled.
     */
    val events: LiveData<Event<RatingResult>>
        get() = eventSource.asLiveData()

    // Keeps the chat history in place when the rating header changes its height.
    private val layoutChangeListener by lazy {
        // Registered on chatHistoryRecycler only between setLayoutListenersEnabled(true) and the
        // next call with false.
        object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int,
            ) {
                // The value is positive when the bottom edge moved up (the list got shorter) and
                // negative when it moved down (the list got taller).
                val heightDelta = oldBottom - bottom
                val hasDelta = Math.abs(heightDelta) > 0
                if (hasDelta) {
                    // The post defers the scroll until after the current layout pass, so scrollBy
                    // acts on the new size.
                    v?.post {
                        // When the list grows by more than the recorded scroll, only the recorded
                        // scroll is undone. Example: oldBottom 1000 and bottom 1200 give
                        // heightDelta -200; with scrollOffset -50, |-50| < 200, so dy = -50. With
                        // scrollOffset -300 instead, dy = -200. When the list shrinks, heightDelta
                        // is used as it is, for example +150.
                        val dy = if (heightDelta <= 0 && Math.abs(scrollOffset.get()) < Math.abs(heightDelta)) {
                            scrollOffset.get()
                        } else {
                            heightDelta
                        }
                        v.scrollBy(0, dy)
                    }
                }
            }
        }
    }

    // Sums up the scrolled distance while the user drags or the list settles.
    private val scrollListener by lazy {
        // Tracks the scroll phase on its own, so that only movement from a drag or a settle adds
        // to scrollOffset.
        object : RecyclerView.OnScrollListener() {
            /**
             * Starts at 0, which is RecyclerView.SCROLL_STATE_IDLE.
             */
            private val scrollState = AtomicInteger(0)

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Any change away from idle is recorded here. After that, the branches below allow
                // only drag to settle, and settle or drag back to idle.
                scrollState.compareAndSet(0, newState)

                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        scrollState.compareAndSet(0, newState)
                    }

                    RecyclerView.SCROLL_STATE_IDLE -> {
                        // Either settling or dragging returns the tracker to idle, which stops the
                        // accumulation in onScrolled.
                        if (!scrollState.compareAndSet(RecyclerView.SCROLL_STATE_SETTLING, newState)) {
                            scrollState.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState)
                        }
                    }

                    RecyclerView.SCROLL_STATE_SETTLING -> {
                        // A fling after a drag keeps counting. A settle that does not follow a
                        // drag was already recorded above by the first compareAndSet.
                        scrollState.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState)
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Scrolls that happen while the tracker is idle, such as the scrollBy calls from
                // layoutChangeListener, are not added to the offset.
                if (scrollState.get() != RecyclerView.SCROLL_STATE_IDLE) {
                    scrollOffset.getAndAdd(dy)
                }
            }
        }
    }

    /**
     * Attached by observeTransitionChanges and detached in publishResult.
     */
    private val transitionListener = object : TransitionAdapter() {
        override fun onTransitionStarted(motionLayout: MotionLayout?, startId: Int, endId: Int) {
            // Hides the keyboard and moves the cursor to the start, unless the view is in
            // landscape and the transition ends in one of the two feedback states.
            if (!isKeyboardShown() || !isFeedbackState(endId)) {
                clearFeedbackFocus()
            }
        }

        override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
            // A completion reported with id -1 is ignored.
            if (currentId != -1) {
                val feedbackState = isFeedbackState(currentId)
                // The add-feedback transition and the edit field are enabled only while a feedback
                // state is showing, and disabled after any other completed state.
                setAddFeedbackEnabled(feedbackState)

                val feedback = containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode)
                feedback.isEnabled = feedbackState

                when (currentId) {
                    ADD_FEEDBACK_STATE_ID -> {
                        // In landscape, the portrait feedback state does not take focus. Instead,
                        // a tap on the edit field moves to the landscape variant, which does take
                        // focus.
                        if (!isKeyboardShown()) refreshFeedbackFocus()
                    }
                    ADD_FEEDBACK_STATE_LANDSCAPE_ID -> refreshFeedbackFocus()

                    // Tells the view model that the selected-rating animation has finished.
                    RATING_SELECTED_STATE_ID -> dispatcher.dispatch(RatingEvent.RatingSelectedTransitionDone)
                    else -> return
                }
            }
        }
    }

    /**
     * Keyboard observation, string binding and button styling all happen before any click or text
     * listener is attached.
     */
    init {
        observeKeyboardVisibility()
        initViews()
        setUpListeners()
    }

    /**
     * Each of the three render methods turns on one face icon and switches the other two to their
     * off image.
     */
    private fun renderNegativeRating() {
        containerView.findViewById<LottieAnimationView>(R.id.positiveRating)
            .setImageResource(R.drawable.hs_beacon_ic_rating_positive_off)
        containerView.findViewById<LottieAnimationView>(R.id.neutralRating)
            .setImageResource(R.drawable.hs_beacon_ic_rating_neutral_off)
        containerView.findViewById<LottieAnimationView>(R.id.negativeRating)
            .setImageResource(R.drawable.hs_beacon_ic_rating_negative_on)
    }

    private fun renderNeutralRating() {
        containerView.findViewById<LottieAnimationView>(R.id.positiveRating)
            .setImageResource(R.drawable.hs_beacon_ic_rating_positive_off)
        containerView.findViewById<LottieAnimationView>(R.id.neutralRating)
            .setImageResource(R.drawable.hs_beacon_ic_rating_neutral_on)
        containerView.findViewById<LottieAnimationView>(R.id.negativeRating)
            .setImageResource(R.drawable.hs_beacon_ic_rating_negative_off)
    }

    private fun renderPositiveRating() {
        containerView.findViewById<LottieAnimationView>(R.id.positiveRating)
            .setImageResource(R.drawable.hs_beacon_ic_rating_positive_on)
        containerView.findViewById<LottieAnimationView>(R.id.neutralRating)
            .setImageResource(R.drawable.hs_beacon_ic_rating_neutral_off)
        containerView.findViewById<LottieAnimationView>(R.id.negativeRating)
            .setImageResource(R.drawable.hs_beacon_ic_rating_negative_off)
    }

    /**
     * Detaches the chat-history listeners first, so the header growing for feedback does not
     * scroll the chat list. Then it enables the transition and moves to the portrait feedback
     * state.
     */
    private fun showAddFeedbackExpanded() {
        setLayoutListenersEnabled(false)

        setAddFeedbackEnabled(true)
        containerView.transitionToState(ADD_FEEDBACK_STATE_ID)
    }

    /**
     * Enabling always removes before adding, so repeated calls never register either listener
     * twice.
     */
    private fun setLayoutListenersEnabled(enabled: Boolean) {
        val chatHistoryRecycler = containerView.findViewById<RecyclerView>(R.id.chatHistoryRecycler)
        if (enabled) {
            chatHistoryRecycler.removeOnLayoutChangeListener(layoutChangeListener)
            chatHistoryRecycler.removeOnScrollListener(scrollListener)
            chatHistoryRecycler.addOnLayoutChangeListener(layoutChangeListener)
            chatHistoryRecycler.addOnScrollListener(scrollListener)
        } else {
            chatHistoryRecycler.removeOnLayoutChangeListener(layoutChangeListener)
            chatHistoryRecycler.removeOnScrollListener(scrollListener)
        }
    }

    private fun setUpListeners() {
        containerView.findViewById<LottieAnimationView>(R.id.positiveRating)
            .setOnClickListener { onPositiveRatingClicked() }
        containerView.findViewById<LottieAnimationView>(R.id.neutralRating)
            .setOnClickListener { onNeutralRatingClicked() }
        containerView.findViewById<LottieAnimationView>(R.id.negativeRating)
            .setOnClickListener { onNegativeRatingClicked() }

        // Stays disabled until showFeedbackExpanded enables it, so clicks before then do not reach
        // onFeedbackFieldClicked.
        containerView.findViewById<TextView>(R.id.ratingFeedbackReadOnly).isEnabled = false
        containerView.findViewById<TextView>(R.id.ratingFeedbackReadOnly)
            .setOnClickListener { onFeedbackFieldClicked() }
        containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode).setOnClickListener {
            // Only in landscape, and only from the portrait feedback state, does a tap switch to
            // the landscape feedback state and give focus to the field.
            if (isKeyboardShown() && containerView.currentState == ADD_FEEDBACK_STATE_ID) {
                containerView.transitionToState(ADD_FEEDBACK_STATE_LANDSCAPE_ID)
                (it as EditText).requestKeyboardFocus()
                it.moveCursorToEnd()
            }
        }

        containerView.findViewById<Button>(R.id.btnNoThanks).setOnClickListener { onNoThanksClicked() }
        containerView.findViewById<Button>(R.id.btnDone).setOnClickListener { onDoneClicked() }
        containerView.findViewById<Button>(R.id.ratingConfirmationButton)
            .setOnClickListener { onConfirmClicked() }

        // Copies each edit into the read-only field so both views show the same text, then reports
        // the text to the view model.
        containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode).addTextWatcher {
            containerView.findViewById<TextView>(R.id.ratingFeedbackReadOnly).text = it
            dispatcher.dispatch(RatingEvent.FeedbackChanged(it.toString()))
        }
    }

    private fun onNoThanksClicked() {
        dispatcher.dispatch(RatingEvent.NoThanksClicked)
    }

    fun onAssignedAgentChanged(assignedAgent: AssignedAgent) {
        dispatcher.dispatch(RatingEvent.AssignedAgentChanged(assignedAgent))
    }

    fun onRatingDismissed() {
        dispatcher.dispatch(RatingEvent.RatingDismissed)
    }

    /**
     * saveState and restoreState pass straight to the lazily built presenter.
     */
    fun saveState(bundle: Bundle) {
        presenter.save(bundle)
    }

    fun restoreState(bundle: Bundle) {
        presenter.restore(bundle)
    }

    /**
     * Confirming dispatches DiscardChangesConfirmed. The negative button only closes the dialog
     * through the shared dismisser, and no event is dispatched.
     */
    private fun showDiscardChangesDialog() {
        AlertDialog.Builder(containerView.context).apply {
            setTitle(R.string.hs_beacon_chat_rating_discard_changes_message)
            setPositiveButton(R.string.hs_beacon_chat_rating_discard_changes_button_positive) { _, _ ->
                dispatcher.dispatch(RatingEvent.DiscardChangesConfirmed)
            }
            setNegativeButton(
                R.string.hs_beacon_chat_rating_discard_changes_button_negative,
                DiscardDialogDismisser.instance
            )
        }
            .show()
    }

    /**
     * Enables the read-only field's click and moves to the rating-selected state. The completion
     * of that transition dispatches RatingSelectedTransitionDone.
     */
    private fun showFeedbackExpanded() {
        containerView.findViewById<TextView>(R.id.ratingFeedbackReadOnly).isEnabled = true
        containerView.transitionToState(RATING_SELECTED_STATE_ID)
    }

    private fun refreshFeedbackFocus() {
        containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode).requestKeyboardFocus()
        containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode).moveCursorToEnd()
    }

    /**
     * Sends the edit field's current text with the event, after hiding the keyboard.
     */
    private fun onDoneClicked() {
        containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode).hideKeyboard()
        dispatcher.dispatch(RatingEvent.DoneClicked(containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode).text.toString()))
    }

    /**
     * Attaches the transition listener and the chat-history listeners, requests the ended state,
     * then selects the rating transition and plays it to its end.
     */
    private fun showRatingState() {
        observeTransitionChanges()
        setLayoutListenersEnabled(true)
        containerView.transitionToState(RATING_ENDED_STATE_ID)
        containerView.setTransition(RATING_TRANSITION_ID)
        containerView.transitionToEnd()
    }

    private fun showRatingSent() {
        containerView.transitionToState(RATING_SENT_STATE_ID)
    }

    private fun showRatingSkipped() {
        containerView.transitionToState(RATING_SKIPPED_STATE_ID)
    }

    /**
     * Detaches the transition listener and the chat-history listeners before publishing, so later
     * scene or layout changes no longer act on this controller.
     */
    private fun publishResult(result: RatingResult) {
        containerView.removeTransitionListener(transitionListener)
        setLayoutListenersEnabled(false)
        eventSource.publish(result)
    }

    /**
     * With no assigned agent, the avatar and the title keep whatever they showed before.
     */
    private fun renderAssignedAgent(state: RatingState) {
        state.assignedAgent?.let { agent ->
            containerView.findViewById<AvatarView>(R.id.chatRatingAssignedAgent)
                .renderAvatarOrInitials(agent.avatarUrl, agent.initials)

            val agentId = agent.id
            containerView.findViewById<TextView>(R.id.ratingViewTitle).text =
                strings.ratingTitleFor(agentId)
        }
    }

    private fun onPositiveRatingClicked() {
        dispatcher.dispatch(RatingEvent.PositiveRatingClicked)
    }

    private fun onNeutralRatingClicked() {
        dispatcher.dispatch(RatingEvent.NeutralRatingClicked)
    }

    private fun onNegativeRatingClicked() {
        dispatcher.dispatch(RatingEvent.NegativeRatingClicked)
    }

    private fun onFeedbackFieldClicked() {
        dispatcher.dispatch(RatingEvent.FeedbackFieldClicked)
    }

    private fun onConfirmClicked() {
        dispatcher.dispatch(RatingEvent.ConfirmClicked)
    }

    /**
     * Returns whether the Activity is in landscape; for a context that is not an Activity it
     * returns false. Every keyboard-related branch in this class depends on this result.
     */
    private fun isKeyboardShown(): Boolean {
        val lifecycleOwner = viewContext as? Activity ?: return false
        return lifecycleOwner.isInLandscape()
    }

    private fun isFeedbackState(stateId: Int) =
        stateId == ADD_FEEDBACK_STATE_ID || stateId == ADD_FEEDBACK_STATE_LANDSCAPE_ID

    /**
     * Turns the add-feedback transition on or off in the MotionLayout scene.
     */
    private fun setAddFeedbackEnabled(enabled: Boolean) {
        containerView.getTransition(ADD_FEEDBACK_TRANSITION_ID).setEnable(enabled)
    }

    /**
     * Hides the keyboard and moves the cursor to the start of the edit field.
     */
    private fun clearFeedbackFocus() {
        containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode).hideKeyboard()
        containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode).moveCursorToStart()
    }

    private fun initViews() {
        bindStrings()
        applyButtonStyles()
    }

    private fun applyButtonStyles() {
        containerView.findViewById<Button>(R.id.btnDone).applyBeaconColor(colors)
        containerView.findViewById<Button>(R.id.ratingConfirmationButton)
            .applyBeaconColor(colors)
    }

    /**
     * The read-only field and the edit field get the same hint, so the header looks the same in
     * either mode.
     */
    private fun bindStrings() {
        strings.also { s ->
            containerView.findViewById<TextView>(R.id.ratingFeedbackReadOnly).hint = s.feedbackHint
            containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode).hint = s.feedbackHint
            containerView.findViewById<Button>(R.id.btnNoThanks).text = s.noThanksText
            containerView.findViewById<Button>(R.id.btnDone).text = s.doneText

            containerView.findViewById<TextView>(R.id.ratingConfirmationTitle).text =
                s.confirmationTitle
            containerView.findViewById<TextView>(R.id.ratingConfirmationMessage).text =
                s.confirmationMessage
            containerView.findViewById<Button>(R.id.ratingConfirmationButton).text =
                s.confirmationButtonText
        }
    }

    /**
     * Keeps the feedback layout in step with the keyboard while in landscape. Opening the keyboard
     * in the portrait feedback state moves to the landscape variant, and closing it in the
     * landscape variant moves back. Any other combination returns without a transition.
     */
    private fun observeKeyboardVisibility() {
        (viewContext as? Activity)?.let { lifecycleOwner ->
            KeyboardVisibilityEvent.setEventListener(
                lifecycleOwner,
                object : KeyboardVisibilityEventListener {
                    override fun onVisibilityChanged(isOpen: Boolean) {
                        if (isKeyboardShown()) {
                            val currentState = containerView.currentState
                            val newState = when {
                                isOpen && currentState == ADD_FEEDBACK_STATE_ID -> ADD_FEEDBACK_STATE_LANDSCAPE_ID
                                !isOpen && currentState == ADD_FEEDBACK_STATE_LANDSCAPE_ID -> ADD_FEEDBACK_STATE_ID
                                else -> return
                            }

                            containerView.transitionToState(newState)
                        }
                    }
                }
            )
        }
    }

    /**
     * Removes the listener before adding it, so calls from showRatingState and from the
     * ObserveTransitionChanges effect never attach it twice.
     */
    private fun observeTransitionChanges() {
        Timber.tag("RatingMotion").d("observeTransitionChanges")
        containerView.removeTransitionListener(transitionListener)
        containerView.addTransitionListener(transitionListener)
    }

    /**
     * Updates the views from the state before render picks the scene for the stage.
     */
    private fun renderState(state: RatingState) {
        renderRatingSelection(state)
        renderAssignedAgent(state)
        renderFeedbackState(state)
    }

    /**
     * Enables the Done button from isSubmitEnabled and shows the feedback character count, tinted
     * with the state's color.
     */
    private fun renderFeedbackState(state: RatingState) {
        containerView.findViewById<Button>(R.id.btnDone).isEnabled = state.isSubmitEnabled

        val context = containerView.findViewById<TextView>(R.id.ratingFeedbackCharCount)
        context.text = state.feedbackCharCount.toString()
        // charCountColor is passed to ContextCompat.getColor, so it is treated as a color resource
        // id.
        val backgroundTint = ContextCompat.getColor(context.context, state.charCountColor)
        context.backgroundTintList = ColorStateList.valueOf(backgroundTint)

        if (state.isFeedbackExpanded) {
            // Fades in only from INVISIBLE, so a count that is already visible is not animated
            // again on each render. fadeOut is called whenever the feedback is not expanded.
            if (context.visibility == View.INVISIBLE) {
                context.fadeIn()
            }
        } else {
            context.fadeOut()
        }
    }

    /**
     * Any selection other than the three named ones leaves the icons as they are.
     */
    private fun renderRatingSelection(state: RatingState) {
        when (state.selectedRating) {
            RatingState.Selection.POSITIVE -> renderPositiveRating()
            RatingState.Selection.NEUTRAL -> renderNeutralRating()
            RatingState.Selection.NEGATIVE -> renderNegativeRating()
            else -> Unit
        }
    }

    /**
     * Maps each effect to a one-time action: publish the result, show the dialog, or reattach the
     * transition listener.
     */
    override fun reactTo(event: RatingEffect) {
        when (event) {
            is RatingEffect.PublishResult -> publishResult(event.result)
            is RatingEffect.ShowDiscardDialog -> showDiscardChangesDialog()
            is RatingEffect.ObserveTransitionChanges -> observeTransitionChanges()
        }
    }

    /**
     * When restoringState is true, StateRestored is dispatched before the views are rendered. Each
     * stage then selects one scene change, and IDLE changes nothing.
     */
    override fun render(state: RatingState, restoringState: Boolean) {
        Timber.tag("RatingMotion").d("render: ${state.stage} | restoringState: $restoringState")
        if (restoringState) {
            dispatcher.dispatch(RatingEvent.StateRestored)
        }
        renderState(state)

        when (state.stage) {
            RatingStage.RATING -> showRatingState()
            RatingStage.RATING_SENT -> showRatingSent()
            RatingStage.RATING_SKIPPED -> showRatingSkipped()

            RatingStage.ADDING_FEEDBACK_EXPANDED -> showAddFeedbackExpanded()
            RatingStage.ADDING_FEEDBACK_COLLAPSED -> showFeedbackExpanded()

            RatingStage.IDLE -> Unit
        }.exhaustive()
    }

    companion object {
        /**
         * The constructor is private, so this is how instances are built. It uses the activity's
         * chatMotionLayout as the container and starts lifecycle observation right away.
         */
        fun create(chatActivity: ChatActivity): RatingViewController {
            val root = chatActivity.findViewById<MotionLayout>(R.id.chatMotionLayout)
            return RatingViewController(root).also { it.observeLifecycle(chatActivity) }
        }

        /**
         * Ids of MotionLayout states and transitions in the chat header scene. The transition
         * listener and the keyboard listener compare against them.
         */
        private val ADD_FEEDBACK_STATE_ID = R.id.hs_beacon_chat_header_cs_rate_chat_on_add_feedback
        private val ADD_FEEDBACK_STATE_LANDSCAPE_ID =
            R.id.hs_beacon_chat_header_cs_rate_chat_on_add_feedback_landscape
        private val ADD_FEEDBACK_TRANSITION_ID =
            R.id.transition_chat_header_rate_chat_add_feedback

        private val RATING_TRANSITION_ID = R.id.transition_chat_header_rate_chat

        private val RATING_SELECTED_STATE_ID =
            R.id.hs_beacon_chat_header_cs_rate_chat_on_rating_selected

        private val RATING_ENDED_STATE_ID = R.id.hs_beacon_chat_header_cs_chat_ended_rate
        private val RATING_SKIPPED_STATE_ID = R.id.hs_beacon_chat_header_cs_rate_chat_on_skip_rating
        private val RATING_SENT_STATE_ID = R.id.hs_beacon_chat_header_cs_rate_chat_on_rating_sent
    }
}
