/*
 * Holds the contact form's state and turns each SendMessageAction into new state or a send. Load
 * builds the starting form from the datastore and fetches the custom fields and the attachments.
 * Adding or removing an attachment goes through the attachment repository, which is then reread
 * for its full list. Send checks the form locally and calls the message repository only when
 * nothing is missing, then ends with a MessageSent event.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.net.Uri
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.domain.feature.message.AttachmentRepository
import com.melvinia.beacon.core.domain.feature.message.ChosenAttachment
import com.melvinia.beacon.core.domain.feature.message.MessageRepository
import com.melvinia.beacon.core.util.isValidEmail
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.presentation.common.ErrorHandler
import com.melvinia.beacon.internal.presentation.mvi.legacy.Action
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.mvi.legacy.load
import com.melvinia.beacon.internal.validation.missingfields.MissingFields

/**
 * Field values as read from the screen; customFieldValues maps a custom field id to its text.
 */
internal data class ContactForm(
    val name: String,
    val email: String,
    val subject: String,
    val message: String,
    val customFieldValues: Map<String, String>
)

internal sealed class SendMessageAction : Action {
    object Load : SendMessageAction()
    data class AddAttachment(val uri: Uri) : SendMessageAction()
    data class RemoveAttachment(val attachment: ChosenAttachment) : SendMessageAction()
    data class Send(val form: ContactForm) : SendMessageAction()
}

internal data class SendMessageState(
    val form: ContactForm,
    val customFields: List<CustomField>,
    val attachments: List<ChosenAttachment>,
    val showEmail: Boolean,
    val missingFields: MissingFields? = null
) : ViewState

/**
 * Dispatched after a successful send, carrying the id returned by the message repository.
 */
internal data class MessageSent(val conversationId: String) : ViewEvent

/**
 * The contact form: starts from the prefilled form (or the saved draft), checks the required
 * fields, then sends the message with its attachments.
 */
internal class SendMessageReducer(
    private val datastore: BeaconDatastore,
    private val messageRepository: MessageRepository,
    private val attachmentRepository: AttachmentRepository,
    private val errorHandler: ErrorHandler
) : BaseBeaconViewStateReducer() {

    override fun reduce(action: Action, state: ViewState) {
        // Every action except Load needs a SendMessageState; with any other state it does nothing.
        val current = state as? SendMessageState
        when (action) {
            SendMessageAction.Load -> load(onError = errorHandler::handle) {
                // The saved draft is used only when it has a subject or a message, so a draft that
                // holds just a name falls through to the prefilled form.
                val draft = datastore.contactFormDraft.takeIf { it.subject.isNotEmpty() || it.message.isNotEmpty() }
                val prefilled = draft ?: datastore.preFilledForm
                val form = ContactForm(
                    name = prefilled.name?.takeIf { it.isNotEmpty() } ?: datastore.name.orEmpty(),
                    email = datastore.email,
                    subject = prefilled.subject,
                    message = prefilled.message,
                    customFieldValues = prefilled.customFieldValues
                )
                // showEmail is the negation of userHasEmail, so the e-mail field is shown only
                // when the user's address is not known.
                setState(SendMessageState(form, messageRepository.customFields(), attachmentRepository.all(), !datastore.userHasEmail()))
            }
            is SendMessageAction.AddAttachment -> current?.let {
                attachmentRepository.add(action.uri)
                setState(it.copy(attachments = attachmentRepository.all()))
            }
            is SendMessageAction.RemoveAttachment -> current?.let {
                attachmentRepository.remove(action.attachment)
                setState(it.copy(attachments = attachmentRepository.all()))
            }
            is SendMessageAction.Send -> current?.let { send(it, action.form) }
        }
    }

    private fun send(state: SendMessageState, form: ContactForm) {
        // Every field is checked on the form as sent. For example, a required custom field whose
        // value is "  " or absent is listed as missing, and so is an e-mail that fails
        // isValidEmail.
        val missing = MissingFields(
            nameMissing = form.name.isBlank(),
            subjectMissing = form.subject.isBlank(),
            messageMissing = form.message.isBlank(),
            emailMissing = !form.email.isValidEmail(),
            missingRequiredCustomFields = state.customFields
                .filter { it.required && form.customFieldValues[it.id].isNullOrBlank() }.toMutableList()
        )
        if (!missing.hasNoMissingFields()) {
            // The typed form is kept in the state together with the missing fields, and nothing is
            // sent.
            setState(state.copy(form = form, missingFields = missing))
            return
        }
        load(onError = errorHandler::handle) {
            val conversationId = messageRepository.send(form.name, form.email, form.subject, form.message, form.customFieldValues)
            // Reached only when send returns; if it throws, the draft is not cleared and no event
            // is dispatched.
            datastore.clearContactFormDraft()
            setState(state.copy(form = form, attachments = emptyList(), missingFields = null))
            dispatchEvent(MessageSent(conversationId))
        }
    }
}
