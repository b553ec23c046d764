/*
 * Defines the Retrofit endpoints of the help-centre server and a thin client over them.
 * RemoteApiClient unwraps list and count wrappers, builds chat request bodies from plain arguments
 * and closes response bodies nobody reads; other calls pass the server model through unchanged.
 * All calls are suspend functions, so HTTP and IO failures are thrown to the caller rather than
 * returned.
 */
package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.AttachmentBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.MessageBodyApi
import com.melvinia.beacon.internal.domain.model.SendMessageResponseApi
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The server answers lists and counts inside an object. */
data class ItemsApi<T>(val items: List<T>)

/**
 * getUnreadCount unwraps it to a plain Int.
 */
data class CountApi(val count: Int)

/**
 * The help-centre server's endpoints. Every request carries the beacon id and the user (see beaconHeaders).
 */
interface BeaconApiService {
    /**
     * Paths are relative, so Retrofit resolves them against the service's base URL.
     */
    @GET("config") suspend fun getConfig(): BeaconConfigApi
    @GET("articles") suspend fun getArticles(): ItemsApi<ArticleApi>
    /**
     * query is the search text and page picks which page of results comes back.
     */
    @GET("articles/search") suspend fun searchArticles(@Query("query") query: String, @Query("page") page: Int): ArticleSearchResponseApi
    @GET("articles/{id}") suspend fun getArticle(@Path("id") id: String): ArticleDetailsApi
    /**
     * Endpoints that return ResponseBody give no parsed result; the client closes the body.
     */
    @POST("articles/{id}/feedback") suspend fun submitArticleFeedback(@Path("id") id: String, @Body feedback: ArticleFeedbackBodyApi): ResponseBody
    @GET("conversations") suspend fun getConversations(@Query("page") page: Int): BeaconConversationsApi
    @GET("conversations/unread") suspend fun getUnreadCount(): CountApi
    @GET("conversations/{id}") suspend fun getConversation(@Path("id") id: String): ConversationApi
    @GET("conversations/{id}/threads") suspend fun getConversationThreads(@Path("id") id: String, @Query("page") page: Int): ConversationThreadsApi
    /**
     * The note is sent as a form field named text, not as JSON.
     */
    @FormUrlEncoded @POST("conversations/{id}/replies") suspend fun submitNote(@Path("id") id: String, @Field("text") text: String): ResponseBody
    @GET("custom-fields") suspend fun getCustomFields(): ItemsApi<CustomField>
    @GET("agents") suspend fun getAgents(): ItemsApi<BeaconAgent>
    @POST("messages") suspend fun sendMessage(@Body message: MessageBodyApi): SendMessageResponseApi
    /**
     * Form-encoded channel_name and socket_id, as a Pusher client sends them to authorize a
     * private or presence channel.
     */
    @FormUrlEncoded @POST("realtime/auth")
    suspend fun authorizeRealtime(@Field("channel_name") channelName: String, @Field("socket_id") socketId: String): ResponseBody
    @POST("chats") suspend fun startChat(): ChatEnvelopeApi
    /**
     * The body carries the event id chosen on the client along with the text.
     */
    @POST("chats/{id}/events") suspend fun sendChatMessage(@Path("id") chatId: String, @Body message: ChatMessageBodyApi): ChatEventApi
    @POST("chats/{id}/attachments") suspend fun sendChatAttachment(@Path("id") chatId: String, @Body attachment: AttachmentBodyApi): ChatEventApi
    @POST("chats/{id}/end") suspend fun endChat(@Path("id") chatId: String): ResponseBody
    /**
     * rating and feedback go as a JSON body.
     */
    @POST("chats/{id}/rating") suspend fun rateChat(@Path("id") chatId: String, @Body rating: ChatRatingBodyApi): ResponseBody
}

/**
 * id is the client-generated event id that the repository also gives its sending placeholder.
 */
data class ChatMessageBodyApi(val id: String, val body: String)

data class ChatRatingBodyApi(val rating: String, val feedback: String)

/** The calls the SDK makes, in the shapes its repositories use. */
class RemoteApiClient(private val service: BeaconApiService) {
    suspend fun getConfig() = service.getConfig()
    /**
     * Strips the items wrapper.
     */
    suspend fun getArticles(): List<ArticleApi> = service.getArticles().items
    suspend fun searchArticles(query: String, page: Int) = service.searchArticles(query, page)
    suspend fun getArticle(id: String) = service.getArticle(id)
    suspend fun submitArticleFeedback(id: String, feedback: ArticleFeedbackBodyApi) {
        // The body is closed at once to release the connection; nothing in it is read.
        service.submitArticleFeedback(id, feedback).close()
    }
    suspend fun getConversations(page: Int) = service.getConversations(page)
    /**
     * Returns the count alone.
     */
    suspend fun getUnreadCount(): Int = service.getUnreadCount().count
    suspend fun getConversation(conversationId: String) = service.getConversation(conversationId)
    suspend fun getConversationThreads(conversationId: String, page: Int) = service.getConversationThreads(conversationId, page)
    suspend fun submitNote(conversationId: String, message: String) {
        service.submitNote(conversationId, message).close()
    }
    suspend fun getCustomFields(): List<CustomField> = service.getCustomFields().items
    suspend fun getAgents(): List<BeaconAgent> = service.getAgents().items
    suspend fun sendMessage(message: MessageBodyApi): SendMessageResponseApi = service.sendMessage(message)
    /** The realtime auth reply, passed to the realtime client as it is. */
    suspend fun authorizeRealtime(channelName: String, socketId: String): ResponseBody = service.authorizeRealtime(channelName, socketId)
    suspend fun startChat(): ChatEnvelopeApi = service.startChat()
    /**
     * Wraps id and body into ChatMessageBodyApi.
     */
    suspend fun sendChatMessage(chatId: String, id: String, body: String): ChatEventApi = service.sendChatMessage(chatId, ChatMessageBodyApi(id, body))
    suspend fun sendChatAttachment(chatId: String, attachment: AttachmentBodyApi): ChatEventApi = service.sendChatAttachment(chatId, attachment)
    /**
     * endChat and rateChat close their replies like the other ResponseBody calls and return Unit.
     */
    suspend fun endChat(chatId: String) = service.endChat(chatId).close()
    suspend fun rateChat(chatId: String, rating: String, feedback: String) = service.rateChat(chatId, ChatRatingBodyApi(rating, feedback)).close()
}
