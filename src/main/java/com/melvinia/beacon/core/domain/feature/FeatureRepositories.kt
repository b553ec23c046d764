package com.melvinia.beacon.core.domain.feature

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.domain.repository.BeaconRepository
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.domain.model.ArticleDocUI
import com.melvinia.beacon.internal.domain.model.ArticleLinkUI
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.domain.model.BeaconAgent

/** An article with a url points outside the docs. */
internal fun ArticleApi.toUi(): ArticleUI = url?.let { ArticleLinkUI(id, title, it) } ?: ArticleDocUI(id, title, preview)

/** The home screen's articles: the app's suggestions when it set any, else the Beacon's own. */
class HomeRepository(private val repository: BeaconRepository, private val datastore: BeaconDatastore) {
    suspend fun suggestions(): List<ArticleUI> {
        val overrides = datastore.suggestionArticles.filterNotNull()
        return if (overrides.isNotEmpty()) {
            overrides.map { s -> s.url?.let { ArticleLinkUI(s.id ?: it, s.text.orEmpty(), it) } ?: ArticleDocUI(s.id.orEmpty(), s.text.orEmpty(), null) }
        } else {
            repository.getArticles().map { it.toUi() }
        }
    }

    suspend fun search(query: String, page: Int = 1): List<ArticleUI> =
        repository.searchArticles(query, page).items.map { it.toUi() }
}

/** The agents who answer, shown on the home screen. */
class HelpRepository(private val repository: BeaconRepository) {
    suspend fun agents(): List<BeaconAgent> = repository.getAgents()
}
