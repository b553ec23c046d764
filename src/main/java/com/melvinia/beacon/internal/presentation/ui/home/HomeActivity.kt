/*
 * Builds the help-centre home screen and wires it to a view model resolved from Koin under the
 * "home" qualifier. User input becomes HomeAction dispatches: the keyboard's search key sends the
 * typed query, and Load is dispatched once the state observer is in place. Each HomeState
 * refreshes the article list and the visibility of the previous-messages and chat buttons. Button
 * and article taps start the conversation, chat, contact-form or article screens.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.domain.model.ArticleDocUI
import com.melvinia.beacon.internal.domain.model.ArticleLinkUI
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.presentation.common.BaseBeaconActivity
import com.melvinia.beacon.internal.presentation.extensions.ui.onAction
import com.melvinia.beacon.internal.presentation.extensions.ui.show
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseViewModel
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity
import com.melvinia.beacon.ui.R
import org.koin.core.qualifier.named

/** The help centre's home: suggested articles, search, and "can't find an answer?". */
internal class HomeActivity : BaseBeaconActivity() {

    private val viewModel: BaseViewModel by lazy { getKoin().get(named("home")) }
    private lateinit var adapter: ArticleListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_home)
        // The adapter gets two callbacks: a tapped article goes to openArticle, and the trailing
        // lambda opens the contact form.
        adapter = ArticleListAdapter(::openArticle) { startActivity(Intent(this, SendMessageActivity::class.java)) }
        findViewById<RecyclerView>(R.id.homeArticles).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        val search = findViewById<EditText>(R.id.homeSearch)
        // Only the IME search action triggers a search, and the text is read at that moment, so a
        // blank query is dispatched as well.
        search.onAction(EditorInfo.IME_ACTION_SEARCH) { viewModel.dispatch(HomeAction.Search(search.text.toString())) }

        val previous = findViewById<Button>(R.id.homePreviousMessages)
        previous.setOnClickListener { startActivity(Intent(this, ConversationActivity::class.java)) }
        val chat = findViewById<Button>(R.id.homeChat)
        chat.setOnClickListener { startActivity(Intent(this, ChatActivity::class.java)) }

        viewModel.bindLifecycle(this)
        viewModel.states.observe(this, Observer { state ->
            (state as? HomeState)?.let {
                adapter.setItems(it.articles)
                // The datastore is looked up from Koin for each state rather than held in a field.
                val datastore = getKoin().get<BeaconDatastore>()
                // The previous-messages button shows when the state has unread replies or the
                // datastore records earlier conversations; either one is enough.
                previous.show(it.hasUnreadReplies || datastore.hasPreviousConversations)
                chat.show(datastore.chatEnabled)
            }
        })
        viewModel.dispatch(HomeAction.Load)
    }

    private fun openArticle(article: ArticleUI) {
        // Link articles are handed to whatever app handles ACTION_VIEW for their URL, and doc
        // articles open ArticleActivity with their id as an extra.
        when (article) {
            is ArticleLinkUI -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(article.url)))
            is ArticleDocUI -> startActivity(Intent(this, ArticleActivity::class.java).putExtra(ArticleActivity.EXTRA_ARTICLE_ID, article.id))
        }
    }
}
