/*
 * Keeps one reply draft per conversation id in the compose repository. Load reads the stored draft
 * and whether the user has an e-mail. DraftChanged saves the text without publishing any state.
 * Send posts the reply, clears the draft and emits ReplyPosted.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.data.remote.ComposeReplyDataSource
import com.melvinia.beacon.core.domain.feature.conversation.ComposeRepository
import com.melvinia.beacon.internal.presentation.common.ErrorHandler
import com.melvinia.beacon.internal.presentation.mvi.legacy.Action
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.mvi.legacy.load

internal sealed class ComposeReplyAction : Action {
    data class Load(val conversationId: String) : ComposeReplyAction()
    data class DraftChanged(val conversationId: String, val text: String) : ComposeReplyAction()
    data class Send(val conversationId: String, val text: String) : ComposeReplyAction()
}

/**
 * canSend mirrors datastore.userHasEmail at the moment the state is built.
 */
internal data class ComposeReplyState(val draft: String, val canSend: Boolean) : ViewState

internal object ReplyPosted : ViewEvent

/** A reply to a conversation: the draft is kept until it is sent; a visitor with no e-mail cannot send. */
internal class ComposeReplyReducer(
    private val composeRepository: ComposeRepository,
    private val datastore: BeaconDatastore,
    private val composeReplyDataSource: ComposeReplyDataSource,
    private val errorHandler: ErrorHandler
) : BaseBeaconViewStateReducer() {

    override fun reduce(action: Action, state: ViewState) {
        when (action) {
            is ComposeReplyAction.Load ->
                setState(ComposeReplyState(composeRepository.draft(action.conversationId), datastore.userHasEmail()))
            is ComposeReplyAction.DraftChanged -> composeRepository.saveDraft(action.conversationId, action.text)
            is ComposeReplyAction.Send -> load(onError = errorHandler::handle) {
                // If sendReply throws, the lines below don't run, so the draft is kept and
                // ReplyPosted is not dispatched.
                composeReplyDataSource.sendReply(action.conversationId, action.text)
                // Overwrites the stored draft with an empty one once the reply has been sent.
                composeRepository.saveDraft(action.conversationId, "")
                setState(ComposeReplyState("", datastore.userHasEmail()))
                dispatchEvent(ReplyPosted)
            }
        }
    }
}
