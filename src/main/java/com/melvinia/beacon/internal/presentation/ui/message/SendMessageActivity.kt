/*
 * Shows the contact form and passes user input to a view model resolved from Koin under the
 * "message" qualifier. Tapping send collects the fields into a ContactForm and dispatches Send,
 * and a picked file comes back through onActivityResult as AddAttachment. The first
 * SendMessageState fills the fields and builds an input for every custom field. Later states only
 * update the attachments and the required-field errors. A MessageSent event moves on to the
 * conversation screen.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.melvinia.beacon.core.presentation.livedata.EventObserver
import com.melvinia.beacon.internal.presentation.common.BaseBeaconActivity
import com.melvinia.beacon.internal.presentation.extensions.ui.openFileSelector
import com.melvinia.beacon.internal.presentation.extensions.ui.show
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseViewModel
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity
import com.melvinia.beacon.ui.R
import org.koin.core.qualifier.named

/** The contact form: name, e-mail (when not known), subject, message, custom fields and attachments. */
internal class SendMessageActivity : BaseBeaconActivity() {

    private val viewModel: BaseViewModel by lazy { getKoin().get(named("message")) }
    /**
     * Maps a custom field id to the EditText made for it in render; currentForm and the error
     * display both read from here.
     */
    private val customFieldInputs = mutableMapOf<String, EditText>()
    /**
     * Set by the first render, so the form is filled only once.
     */
    private var filled = false

    /**
     * These getters call findViewById on each access instead of caching the views.
     */
    private val name get() = findViewById<EditText>(R.id.sendMessageName)
    private val email get() = findViewById<EditText>(R.id.sendMessageEmail)
    private val subject get() = findViewById<EditText>(R.id.sendMessageSubject)
    private val message get() = findViewById<EditText>(R.id.sendMessageText)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_send_message)
        findViewById<Button>(R.id.sendMessageAttach).setOnClickListener { openFileSelector() }
        findViewById<Button>(R.id.sendMessageSend).setOnClickListener {
            viewModel.dispatch(SendMessageAction.Send(currentForm()))
        }
        viewModel.bindLifecycle(this)
        viewModel.states.observe(this, Observer { state -> (state as? SendMessageState)?.let(::render) })
        viewModel.events.observe(this, EventObserver { event ->
            if (event is MessageSent) {
                startActivity(Intent(this, ConversationActivity::class.java))
                // Finishing here means going back from the conversation screen does not return to
                // the form that was just sent.
                finish()
            }
        })
        viewModel.dispatch(SendMessageAction.Load)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Only a result for request code 1009 with RESULT_OK and a non-null data uri adds an
        // attachment; cancelled or empty picks are ignored.
        if (requestCode == 1009 && resultCode == RESULT_OK && uri != null) viewModel.dispatch(SendMessageAction.AddAttachment(uri))
    }

    private fun currentForm() = ContactForm(
        name = name.text.toString(),
        email = email.text.toString(),
        subject = subject.text.toString(),
        message = message.text.toString(),
        customFieldValues = customFieldInputs.mapValues { it.value.text.toString() }.filterValues { it.isNotEmpty() }
    )

    private fun render(state: SendMessageState) {
        // Without this guard, every new state would overwrite what the user typed and add a second
        // set of custom field inputs.
        if (!filled) {
            filled = true
            name.setText(state.form.name)
            email.setText(state.form.email)
            subject.setText(state.form.subject)
            message.setText(state.form.message)
            email.visibility = if (state.showEmail) View.VISIBLE else View.GONE
            val fields = findViewById<LinearLayout>(R.id.sendMessageCustomFields)
            state.customFields.forEach { field ->
                val input = EditText(this).apply {
                    id = View.generateViewId()
                    hint = field.name
                    // Prefilled values are looked up by field id, and a field with no value starts
                    // empty.
                    setText(state.form.customFieldValues[field.id].orEmpty())
                }
                customFieldInputs[field.id] = input
                fields.addView(input)
            }
        }
        findViewById<TextView>(R.id.sendMessageAttachments).apply {
            text = state.attachments.joinToString("\n") { it.fileName }
            // show is called only when there are attachments; with none, the view's visibility is
            // left as it is.
            if (state.attachments.isNotEmpty()) show()
        }
        val missing = state.missingFields
        val required = getString(R.string.hs_beacon_required)
        // Each error is the required text when its flag is true and null otherwise, so a state
        // with no missingFields clears every error.
        name.error = if (missing?.nameMissing == true) required else null
        email.error = if (missing?.emailMissing == true) required else null
        subject.error = if (missing?.subjectMissing == true) required else null
        message.error = if (missing?.messageMissing == true) required else null
        customFieldInputs.forEach { (id, input) ->
            input.error = if (missing?.missingRequiredCustomFields?.any { it.id == id } == true) required else null
        }
    }
}
