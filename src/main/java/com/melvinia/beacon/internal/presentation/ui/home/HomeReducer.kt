/*
 * Turns HomeAction dispatches into HomeState values for the home screen and runs each one inside
 * load on the main scheduler. Load reads the home config first and lets it decide what else is
 * fetched. Search replaces only the article list and the query, and carries the agents and the
 * unread flag over from the state it was given.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import com.melvinia.beacon.core.domain.feature.HelpRepository
import com.melvinia.beacon.core.domain.feature.HomeRepository
import com.melvinia.beacon.core.domain.feature.article.HomeConfigRepository
import com.melvinia.beacon.core.domain.reply.ComposeReplyRepository
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.common.SchedulerProvider
import com.melvinia.beacon.internal.presentation.mvi.legacy.Action
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.mvi.legacy.load

internal sealed class HomeAction : Action {
    object Load : HomeAction()
    data class Search(val query: String) : HomeAction()
}

internal data class HomeState(
    val articles: List<ArticleUI>,
    val agents: List<BeaconAgent>,
    val hasUnreadReplies: Boolean,
    val searchQuery: String = ""
) : ViewState

/** The home screen: suggested articles (or search results), the agents, and unread replies. */
internal class HomeReducer(
    private val homeRepository: HomeRepository,
    private val homeConfigRepository: HomeConfigRepository,
    private val schedulerProvider: SchedulerProvider,
    private val composeReplyRepository: ComposeReplyRepository,
    private val helpRepository: HelpRepository
) : BaseBeaconViewStateReducer() {

    override fun reduce(action: Action, state: ViewState) {
        when (action) {
            HomeAction.Load -> load(schedulerProvider.main) {
                val config = homeConfigRepository.config()
                // When docs are disabled the list is empty and no suggestions are requested.
                val articles = if (config.docsEnabled) homeRepository.suggestions() else emptyList()
                // The && short-circuits, so unread replies are asked for only when messaging is
                // enabled; otherwise the flag is false.
                val unread = config.messagingEnabled && composeReplyRepository.hasUnreadReplies()
                setState(HomeState(articles, helpRepository.agents(), unread))
            }
            is HomeAction.Search -> load(schedulerProvider.main) {
                val previous = state as? HomeState
                // A blank query such as "   " falls back to the suggestions, and any other query
                // is searched; the query is kept in the state as typed.
                val articles = if (action.query.isBlank()) homeRepository.suggestions() else homeRepository.search(action.query)
                // If the given state is not a HomeState, agents become an empty list and the
                // unread flag becomes false.
                setState(HomeState(articles, previous?.agents.orEmpty(), previous?.hasUnreadReplies ?: false, action.query))
            }
        }
    }
}
