/*
 * Serves the beacon's remote data, mostly by passing calls straight to the API client. It caches
 * the config and the agent list in the datastore. Fetch times are held only in memory, so a new
 * instance treats both caches as stale until it fetches once. Every config read ends by applying
 * the brand colour and labels when the config is valid.
 */
package com.melvinia.beacon.repository.impl

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.domain.repository.BeaconRepository
import com.melvinia.beacon.core.domain.repository.ConfigFetchMode
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.util.DeviceTime
import com.melvinia.beacon.internal.data.remote.RemoteApiClient
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.presentation.common.BeaconColors
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.extensions.parseColor
import org.threeten.bp.LocalDateTime

class BeaconConversationRepository(
  private val apiClient: RemoteApiClient,
  private val datastore: BeaconDatastore,
  private val beaconColors: BeaconColors,
  private val stringResolver: StringResolver,
  private val deviceTime: DeviceTime
) : BeaconRepository {
  companion object {
    private const val CONFIG_KEY_TTL_SECONDS = 60L
    private const val AGENTS_KEY_TTL_SECONDS = 60 * 3L
  }

  /**
   * Null means this instance has not fetched yet, and isStale reads that as stale.
   */
  private var lastConfigFetch: LocalDateTime? = null
  private var lastAgentsFetch: LocalDateTime? = null

  private fun cacheConfig(config: BeaconConfigApi) {
    datastore.setRawConfig(config)
    lastConfigFetch = deviceTime.getNow()
  }

  /**
   * Validity is judged on the config with overrides applied, not on the raw config stored by
   * cacheConfig.
   */
  private fun shouldRefreshConfig(): Boolean {
    // if config is either stale or invalid we should force refresh
    return !datastore.getConfigWithOverrides().isValid() ||
      isStale(lastConfigFetch, CONFIG_KEY_TTL_SECONDS)
  }

  /**
   * With a 60-second TTL and a fetch at 10:00:00, the cache is still fresh at 10:01:00 because the
   * cutoff equals the fetch time. It becomes stale at 10:01:01.
   */
  private fun isStale(lastFetch: LocalDateTime?, ttlSeconds: Long): Boolean {
    return lastFetch == null || deviceTime.getNow().minusSeconds(ttlSeconds).isAfter(lastFetch)
  }

  /**
   * An invalid config leaves the current colours and labels untouched.
   */
  private fun applyConfig(config: BeaconConfigApi) {
    if (config.isValid()) {
      beaconColors.setBrandColor(config.display.color.parseColor())
      stringResolver.updateLabels(config.labels)
    }
  }

  /**
   * Conversation, article, note and count calls go straight to the API client with no caching.
   */
  override suspend fun getConversations(page: Int): BeaconConversationsApi {
    return apiClient.getConversations(page)
  }

  override suspend fun getConfig(mode: ConfigFetchMode): BeaconConfigApi {
    // Every mode returns the datastore's config with overrides rather than the raw API response,
    // so overrides win over fetched values.
    val config = when (mode) {
      ConfigFetchMode.CACHE -> {
        datastore.getConfigWithOverrides()
      }
      // Fetches whatever the cache age is, which also restarts the config TTL.
      ConfigFetchMode.REMOTE_ONLY -> {
        cacheConfig(apiClient.getConfig())
        datastore.getConfigWithOverrides()
      }
      ConfigFetchMode.DEFAULT -> {
        if (shouldRefreshConfig()) {
          cacheConfig(apiClient.getConfig())
        }
        datastore.getConfigWithOverrides()
      }
    }

    applyConfig(config)

    return config
  }

  override suspend fun searchArticles(
    query: String,
    pageNumber: Int
  ): ArticleSearchResponseApi {
    return apiClient.searchArticles(query, pageNumber)
  }

  override suspend fun submitArticleFeedback(
    articleId: String,
    feedback: ArticleFeedbackBodyApi
  ) {
    apiClient.submitArticleFeedback(articleId, feedback)
  }

  override suspend fun submitNote(
    conversationId: String,
    message: String
  ) {
    apiClient.submitNote(conversationId, message)
  }

  override suspend fun getArticle(
    id: String
  ): ArticleDetailsApi {
    return apiClient.getArticle(id)
  }

  override suspend fun getArticles(): List<ArticleApi> {
    return apiClient.getArticles()
  }

  override suspend fun getConversationThreads(conversationId: String, page: Int): ConversationThreadsApi {
    return apiClient.getConversationThreads(conversationId, page)
  }

  override suspend fun getConversation(conversationId: String): ConversationApi {
    return apiClient.getConversation(conversationId)
  }

  override suspend fun getUnreadCount(): Int {
    return apiClient.getUnreadCount()
  }

  override suspend fun getCustomFields(): List<CustomField> {
    // When custom fields are turned off in the contact form options, no request is made.
    return if (datastore.contactFormOptions.customFieldsEnabled) {
      apiClient.getCustomFields()
    } else {
      emptyList()
    }
  }

  /**
   * An empty stored list counts as a miss, so an agent list that comes back empty is requested
   * again on every call.
   */
  override suspend fun getAgents(): List<BeaconAgent> {
    // Cache agents for 3 minutes
    return if (datastore.agents.isEmpty() || isStale(lastAgentsFetch, AGENTS_KEY_TTL_SECONDS)) {
      datastore.agents = apiClient.getAgents()
      // The timestamp is set only after the fetch returns. If the request throws, the previous
      // time and the stored list stay in place.
      lastAgentsFetch = deviceTime.getNow()
      datastore.agents
    } else {
      datastore.agents
    }
  }
}
