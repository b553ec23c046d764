/*
 * Runs the conversation screen in one of two modes, chosen once in onCreate. Without a
 * conversation id in the intent, it hides the reply box and lists previous conversations from the
 * "previous_conversations" view model, passing tapped positions to ConversationRowHelper. With an
 * id, it shows that thread from the "conversation" view model. A reply box driven by
 * "compose_reply" sits below it, and its ReplyPosted event reloads the thread. In each mode the
 * view models are bound to the lifecycle before being observed, and Load is dispatched last.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.core.presentation.livedata.EventObserver
import com.melvinia.beacon.internal.presentation.common.BaseBeaconActivity
import com.melvinia.beacon.internal.presentation.common.adapter.BaseListAdapter
import com.melvinia.beacon.internal.presentation.extensions.ui.afterTextChanged
import com.melvinia.beacon.internal.presentation.extensions.ui.hide
import com.melvinia.beacon.internal.presentation.extensions.ui.setEnabledState
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseViewModel
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsAction
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsState
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyAction
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyState
import com.melvinia.beacon.internal.presentation.ui.reply.ReplyPosted
import com.melvinia.beacon.ui.R
import org.koin.core.qualifier.named

/**
 * The previous conversations, or (opened with a conversation id) that conversation's thread with a
 * reply box. ConversationActivity is this screen.
 */
internal abstract class ConversationScreen : BaseBeaconActivity() {

    /**
     * Null selects the conversation list. The value is read from the intent on first access.
     */
    private val conversationId by lazy { intent.getStringExtra(EXTRA_CONVERSATION_ID) }
    /**
     * Assigned in onCreate before either mode runs; it can be read from outside but set only here.
     */
    lateinit var list: RecyclerView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_conversation)
        list = findViewById(R.id.conversationList)
        val layoutManager = LinearLayoutManager(this)
        list.layoutManager = layoutManager
        val id = conversationId
        if (id == null) showConversations(layoutManager) else showThread(id)
    }

    private fun showConversations(layoutManager: LinearLayoutManager) {
        findViewById<View>(R.id.conversationReplyBox).hide()
        val viewModel: BaseViewModel = getKoin().get(named("previous_conversations"))
        // The helper gets click positions from the adapter, and its itemAdapter is set before the
        // list receives the adapter.
        val rows = (this as ConversationActivity).ConversationRowHelper(layoutManager)
        val adapter = ConversationListAdapter { position -> rows.onItemClicked(position) }
        rows.itemAdapter = adapter
        list.adapter = adapter
        viewModel.bindLifecycle(this)
        // Each ConversationsState's conversations are wrapped in ConversationItem rows and
        // submitted. Other states are skipped.
        viewModel.states.observe(this, Observer { state ->
            (state as? ConversationsState)?.let { s -> adapter.submitList(s.conversations.map { Conversation.ConversationItem(it) }) }
        })
        viewModel.dispatch(ConversationsAction.Load)
    }

    private fun showThread(id: String) {
        val viewModel: BaseViewModel = getKoin().get(named("conversation"))
        val reply: BaseViewModel = getKoin().get(named("compose_reply"))
        // Declared lateinit so the showMoreClicked lambda can refer to the adapter it is passed
        // into; it is assigned before any click can happen.
        lateinit var adapter: ConversationAdapter
        // showMoreClicked replaces items starting one position before the tapped row; for example,
        // a tap at position 4 replaces from index 3.
        adapter = ConversationAdapter(
            conversationId = id,
            attachmentClick = { attachment, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(attachment.url))) },
            showMoreClicked = { position, items -> adapter.replaceItemsAt(position - 1, items) },
            stringResolver = getKoin().get(),
            hyperlinkClicked = { link, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
        )
        list.adapter = adapter
        viewModel.bindLifecycle(this)
        viewModel.states.observe(this, Observer { state ->
            (state as? ConversationState)?.let {
                // The activity title follows the conversation's subject on each state.
                title = it.conversation.subject
                adapter.submitList(it.items)
            }
        })

        val text = findViewById<EditText>(R.id.conversationReplyText)
        val send = findViewById<Button>(R.id.conversationReplySend)
        reply.bindLifecycle(this)
        reply.states.observe(this, Observer { state ->
            (state as? ComposeReplyState)?.let {
                // setText runs only when the draft differs, because setText fires
                // afterTextChanged. That would dispatch DraftChanged again and feed back into this
                // observer.
                if (text.text.toString() != it.draft) text.setText(it.draft)
                send.setEnabledState(it.canSend)
            }
        })
        // A posted reply reloads the thread through the conversation view model.
        reply.events.observe(this, EventObserver { if (it == ReplyPosted) viewModel.dispatch(ConversationAction.Load(id)) })
        text.afterTextChanged { reply.dispatch(ComposeReplyAction.DraftChanged(id, it.toString())) }
        // Blank text is never sent, whatever canSend says.
        send.setOnClickListener { if (text.text.isNotBlank()) reply.dispatch(ComposeReplyAction.Send(id, text.text.toString())) }

        // The draft loads before the thread, once all observers and listeners are in place.
        reply.dispatch(ComposeReplyAction.Load(id))
        viewModel.dispatch(ConversationAction.Load(id))
    }

    /** A row of the previous conversations: subject and last message; a tap opens it. */
    private class ConversationListAdapter(private val onClick: (Int) -> Unit) : BaseListAdapter<Conversation>(
        object : DiffUtil.ItemCallback<Conversation>() {
            /**
             * Rows match by conversation id. Two rows whose conversation or id is null both give
             * null, so they count as the same item.
             */
            override fun areItemsTheSame(oldItem: Conversation, newItem: Conversation) =
                (oldItem as Conversation.ConversationItem).conversation?.id == (newItem as Conversation.ConversationItem).conversation?.id
            override fun areContentsTheSame(oldItem: Conversation, newItem: Conversation) = oldItem == newItem
        }
    ) {
        // Every row uses the single view type 0.
        override fun resolveItemViewType(position: Int) = 0

        override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Conversation> {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.hs_beacon_item_previous_conversation, parent, false)
            return object : BaseViewHolder<Conversation>(view) {
                override fun bind(item: Conversation, itemClick: (Conversation) -> Unit) {
                    val conversation = (item as Conversation.ConversationItem).conversation
                    itemView.findViewById<TextView>(R.id.previousConversationSubject).text = conversation?.subject
                    itemView.findViewById<TextView>(R.id.previousConversationPreview).text = conversation?.preview
                    // adapterPosition is read when the row is tapped, not at bind time, so it
                    // reflects moves since binding.
                    itemView.setOnClickListener { onClick(adapterPosition) }
                }
            }
        }
    }
}
