/*
 * Drives the article screen's data. ArticleReducer answers ArticleAction.Load by taking the
 * article from ArticleCollectionRepository. On a miss it fetches the article from
 * ArticleDataSource and stores it there, then sets an ArticleState that carries the datastore's
 * messaging flag. ArticleAction.Feedback sends the helpful answer and then fires FeedbackSent.
 * ArticleController builds the HTML string the view renders from the article's title and body.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.domain.feature.article.ArticleCollectionRepository
import com.melvinia.beacon.core.domain.feature.article.ArticleDataSource
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.presentation.common.SchedulerProvider
import com.melvinia.beacon.internal.presentation.mvi.legacy.Action
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.mvi.legacy.load

internal sealed class ArticleAction : Action {
    data class Load(val id: String) : ArticleAction()
    data class Feedback(val id: String, val helpful: Boolean) : ArticleAction()
}

internal data class ArticleState(val article: ArticleDetailsApi, val canContact: Boolean) : ViewState

internal object FeedbackSent : ViewEvent

/** One article, and the reader's "was this helpful?" answer. */
internal class ArticleReducer(
    private val articleDataSource: ArticleDataSource,
    private val articleCollectionRepository: ArticleCollectionRepository,
    private val datastore: BeaconDatastore,
    private val schedulerProvider: SchedulerProvider
) : BaseBeaconViewStateReducer() {

    override fun reduce(action: Action, state: ViewState) {
        when (action) {
            is ArticleAction.Load -> load(schedulerProvider.main) {
                // Repository first: a hit needs no fetch. On a miss the fetched article is put
                // back, so the next Load for the same id is served from the repository.
                val article = articleCollectionRepository.get(action.id)
                    ?: articleDataSource.article(action.id).also { articleCollectionRepository.put(it) }
                // messagingEnabled is read at each load, so canContact reflects the datastore at
                // that moment.
                setState(ArticleState(article, datastore.messagingEnabled))
            }
            is ArticleAction.Feedback -> load(schedulerProvider.main) {
                articleDataSource.sendFeedback(action.id, action.helpful)
                // Re-emits the state passed in, unchanged. Because sendFeedback runs first, a send
                // that throws reaches neither this line nor FeedbackSent.
                setState(state)
                dispatchEvent(FeedbackSent)
            }
        }
    }
}

/** Turns an article body into what the article view shows: the title above the HTML text. */
internal class ArticleController {
    fun html(article: ArticleDetailsApi): String = "<h2>${article.title}</h2>${article.text}"
}
