/*
 * Authorises a realtime channel join synchronously and never throws: it returns success with the
 * server's token, or failure with a message.
 */
package com.melvinia.beacon.shared.domain.usecase.chat.realtime

import com.melvinia.beacon.internal.data.remote.RemoteApiClient
import kotlinx.coroutines.runBlocking

/**
 * Asks the server, on the realtime client's own thread, for the token that lets this socket join a
 * chat channel.
 */
internal class RealtimeAuthBlockingUseCase(private val apiClient: RemoteApiClient) {

    sealed class RealtimeAuthResult {
        data class RealtimeAuthSuccess(val token: String) : RealtimeAuthResult()
        data class RealtimeAuthFailure(val message: String) : RealtimeAuthResult()
    }

    fun authorize(channelName: String?, socketId: String?): RealtimeAuthResult {
        // A missing or empty channel or socket name fails at once, without making a request.
        if (channelName.isNullOrEmpty() || socketId.isNullOrEmpty()) {
            return RealtimeAuthResult.RealtimeAuthFailure("No channel or socket to authorise")
        }
        return try {
            // runBlocking blocks the calling thread until the suspend call returns, and the
            // string() of its result becomes the token.
            RealtimeAuthResult.RealtimeAuthSuccess(runBlocking { apiClient.authorizeRealtime(channelName, socketId) }.string())
        } catch (e: Exception) {
            RealtimeAuthResult.RealtimeAuthFailure(e.message ?: "Realtime authorisation failed")
        }
    }
}
