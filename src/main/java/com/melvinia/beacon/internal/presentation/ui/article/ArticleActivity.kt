/*
 * Hosts one article. It reads the article id from the launching intent and wires the helpful,
 * not-helpful and contact buttons. It then observes the article view model's states and events
 * before dispatching Load. Each ArticleState puts ArticleController's HTML into the text view and
 * reveals the contact button when contacting is allowed. FeedbackSent shows a short thanks toast.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import com.melvinia.beacon.core.presentation.livedata.EventObserver
import com.melvinia.beacon.internal.presentation.common.BaseBeaconActivity
import com.melvinia.beacon.internal.presentation.extensions.ui.formatTextAsHtmlWithImages
import com.melvinia.beacon.internal.presentation.extensions.ui.getIntentStringExtra
import com.melvinia.beacon.internal.presentation.extensions.ui.show
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseViewModel
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity
import com.melvinia.beacon.ui.R
import org.koin.core.qualifier.named

/** One article, with "was this helpful?" and a way on to the contact form. */
internal class ArticleActivity : BaseBeaconActivity() {

    private val viewModel: BaseViewModel by lazy { getKoin().get(named("article")) }
    private val controller: ArticleController by lazy { getKoin().get() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_article)
        // The same id feeds both feedback buttons and the Load dispatched at the end of onCreate.
        val id = getIntentStringExtra(EXTRA_ARTICLE_ID)
        findViewById<Button>(R.id.articleHelpful).setOnClickListener { viewModel.dispatch(ArticleAction.Feedback(id, true)) }
        findViewById<Button>(R.id.articleNotHelpful).setOnClickListener { viewModel.dispatch(ArticleAction.Feedback(id, false)) }
        findViewById<Button>(R.id.articleContact).setOnClickListener { startActivity(Intent(this, SendMessageActivity::class.java)) }

        viewModel.bindLifecycle(this)
        // bindLifecycle runs before the observers are added. Any state that is not an ArticleState
        // is skipped by the safe cast.
        viewModel.states.observe(this, Observer { state ->
            (state as? ArticleState)?.let {
                findViewById<TextView>(R.id.articleText).apply {
                    text = controller.html(it.article)
                    formatTextAsHtmlWithImages()
                }
                // The button is only ever shown here, never hidden. With canContact false it keeps
                // whatever visibility the layout gives it.
                if (it.canContact) findViewById<Button>(R.id.articleContact).show()
            }
        })
        viewModel.events.observe(this, EventObserver { event ->
            if (event == FeedbackSent) Toast.makeText(this, R.string.hs_beacon_feedback_thanks, Toast.LENGTH_SHORT).show()
        })
        // Dispatched last, after both observers are registered, so the first state and event reach
        // them.
        viewModel.dispatch(ArticleAction.Load(id))
    }

    companion object {
        const val EXTRA_ARTICLE_ID = "com.melvinia.beacon.ARTICLE_ID"
    }
}
