/*
 * Runs the live chat screen. onCreate builds the ChatAdapter with callbacks for resending, opening
 * attachments, failed uploads and image taps, and wires the input, send, attach and end controls.
 * It then observes the repository's ChatState and, in a coroutine, fetches the config, starts the
 * chat and connects the session. Each ChatState refreshes the list. An ended state disconnects the
 * session and, when ratings are enabled, shows a RatingViewController whose result either sends
 * the rating or closes the screen. All repository calls run in one main-thread scope, which
 * onDestroy cancels after disconnecting.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.domain.repository.BeaconRepository
import com.melvinia.beacon.core.domain.repository.ConfigFetchMode
import com.melvinia.beacon.core.presentation.livedata.EventObserver
import com.melvinia.beacon.internal.data.chat.BeaconChatRepository
import com.melvinia.beacon.internal.data.chat.ChatSession
import com.melvinia.beacon.internal.data.chat.ChatState
import com.melvinia.beacon.internal.presentation.common.BaseBeaconActivity
import com.melvinia.beacon.internal.presentation.extensions.ui.openFileSelector
import com.melvinia.beacon.internal.presentation.extensions.ui.scrollToEnd
import com.melvinia.beacon.internal.presentation.extensions.ui.typingListener
import com.melvinia.beacon.internal.presentation.ui.chat.attachment.ChatAdapter
import com.melvinia.beacon.internal.presentation.ui.chat.rating.RatingResult
import com.melvinia.beacon.internal.presentation.ui.chat.rating.RatingViewController
import com.melvinia.beacon.ui.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The live chat: starts a chat, shows its messages, typing, images and links as they come, sends the
 * customer's messages and files, and once the chat ends asks for a rating.
 */
internal class ChatActivity : BaseBeaconActivity() {

    private val repository: BeaconChatRepository by lazy { getKoin().get() }
    private val session: ChatSession by lazy { getKoin().get() }
    /**
     * SupervisorJob keeps one failed launch (a send, a resend, the rating) from cancelling the
     * others. Dispatchers.Main lets the launches touch views, such as the start-up error toast.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Stays null until showRating creates a controller. It gates both the rating prompt in the
     * observer and the back-button handling.
     */
    private var rating: RatingViewController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_chat)
        val adapter = ChatAdapter(
            messageFailToDeliverCallback = { item -> scope.launch { repository.resend(item.id) } },
            onOpenAttachment = { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.url))) },
            attachmentUploadFailsListener = { Toast.makeText(this, it.name, Toast.LENGTH_SHORT).show() },
            onImageTap = { url, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        )
        val history = findViewById<RecyclerView>(R.id.chatHistoryRecycler)
        history.layoutManager = LinearLayoutManager(this)
        history.adapter = adapter

        val input = findViewById<EditText>(R.id.chatInput)
        // Typing changes are passed to the session through typingListener with TYPING_DELAY_MS as
        // its delay.
        input.typingListener(TYPING_DELAY_MS) { session.typing(it) }
        findViewById<Button>(R.id.chatSend).setOnClickListener {
            val text = input.text.toString()
            // Blank input is ignored. The field is cleared before the send is launched, so the
            // coroutine sends the captured string, not the field's content.
            if (text.isNotBlank()) {
                input.setText("")
                scope.launch { repository.send(text) }
            }
        }
        findViewById<Button>(R.id.chatAttach).setOnClickListener { openFileSelector() }
        findViewById<Button>(R.id.chatEnd).setOnClickListener { scope.launch { repository.endChat() } }

        repository.chatState.observe(this, Observer { state: ChatState ->
            adapter.submitEvents(state.items)
            history.scrollToEnd()
            // rating stays null when ratings are disabled. Each later ended state then runs
            // showRating again, which disconnects the session again and returns early.
            if (state.ended && rating == null) showRating(state)
            state.agent?.let { rating?.onAssignedAgentChanged(it) }
        })

        // The config is fetched before the chat is started, and connect needs both the envelope
        // and the config's chat part. Any exception in these steps is logged and its message shown
        // in a long toast.
        scope.launch {
            try {
                val config = getKoin().get<BeaconRepository>().getConfig(ConfigFetchMode.DEFAULT)
                val envelope = repository.startChat()
                session.connect(envelope, config.messaging.chat)
            } catch (e: Exception) {
                Timber.e(e, "Chat not started")
                Toast.makeText(this@ChatActivity, e.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun showRating(state: ChatState) {
        // Runs whether or not ratings are enabled.
        session.disconnect()
        if (!getKoin().get<BeaconDatastore>().chatConfig.ratingsEnabled) return
        RatingViewController.create(this).also { controller ->
            rating = controller
            // An agent already known here is passed at once; later ones arrive through the
            // chatState observer.
            state.agent?.let { controller.onAssignedAgentChanged(it) }
            controller.events.observe(this, EventObserver { result ->
                when (result) {
                    is RatingResult.Rated -> scope.launch {
                        repository.rate(result.rating.name, result.feedback)
                        finish()
                    }
                    RatingResult.Skipped, RatingResult.Dismissed -> finish()
                }
            })
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == 1009 && resultCode == RESULT_OK && uri != null) scope.launch { repository.sendAttachment(uri) }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val controller = rating
        // While a rating view exists, back dismisses the rating instead of leaving the screen.
        if (controller != null) controller.onRatingDismissed() else super.onBackPressed()
    }

    override fun onDestroy() {
        // Disconnects first, then cancels the scope so pending sends and rating calls stop with
        // the activity.
        session.disconnect()
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val TYPING_DELAY_MS = 3000L
    }
}
