/*
 * Thin wrappers over BeaconRepository for the article screens. They cover the config fetched in
 * DEFAULT mode, one article with its feedback, and an in-memory map of opened articles where get
 * returns null until put has stored that id.
 */
package com.melvinia.beacon.core.domain.feature.article

import com.melvinia.beacon.core.domain.repository.BeaconRepository
import com.melvinia.beacon.core.domain.repository.ConfigFetchMode
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi

class HomeConfigRepository(private val repository: BeaconRepository) {
    suspend fun config(): BeaconConfigApi = repository.getConfig(ConfigFetchMode.DEFAULT)
}

class ArticleDataSource(private val repository: BeaconRepository) {
    suspend fun article(id: String): ArticleDetailsApi = repository.getArticle(id)

    suspend fun sendFeedback(id: String, helpful: Boolean) =
        repository.submitArticleFeedback(id, ArticleFeedbackBodyApi(helpful))
}

/** The articles opened in this session, so going back to one does not fetch it again. */
class ArticleCollectionRepository {
    /**
     * Keyed by article id, so a later put for the same id replaces the earlier article.
     */
    private val articles = LinkedHashMap<String, ArticleDetailsApi>()

    fun get(id: String): ArticleDetailsApi? = articles[id]

    fun put(article: ArticleDetailsApi) {
        articles[article.id] = article
    }
}
