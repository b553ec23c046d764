/*
 * Answers the Pusher client's channel authorisation requests by calling the realtime auth use
 * case. It returns the token on success. On failure it records the channel name and throws
 * AuthorizationFailureException. PusherManager checks these records in reauthenticateIfNeeded and
 * clears them on disconnect.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.shared.domain.usecase.chat.realtime.RealtimeAuthBlockingUseCase
import com.melvinia.beacon.shared.domain.usecase.chat.realtime.RealtimeAuthBlockingUseCase.RealtimeAuthResult
import com.pusher.client.AuthorizationFailureException
import com.pusher.client.Authorizer

import timber.log.Timber

internal class PusherAuthorizer(
    private val realtimeAuthBlockingUseCase: RealtimeAuthBlockingUseCase
) : Authorizer {

    /**
     * Holds channel names, not tokens. addFailedToken passes channelName in, and the same name can
     * appear more than once.
     */
    private val failedTokens = arrayListOf<String>()

    /**
     * Null or empty names are skipped, so they never make hasFailedTokens return true.
     */
    private fun addFailedToken(token: String?) {
        token?.let {
            if (token.isNotEmpty()) {
                Timber.i("failed to get authToken for $token")
                failedTokens.add(token)
            }
        }
    }

    fun hasFailedTokens(): Boolean = failedTokens.isNotEmpty()

    override fun authorize(channelName: String?, socketId: String?): String {
        val result = realtimeAuthBlockingUseCase.authorize(channelName, socketId)
        return when (result) {
            is RealtimeAuthResult.RealtimeAuthSuccess -> {
                result.token
            }
            is RealtimeAuthResult.RealtimeAuthFailure -> {
                // The name is recorded before the throw so the failure is still visible after the
                // exception leaves this method.
                addFailedToken(channelName)
                throw AuthorizationFailureException(result.message)
            }
        }
    }

    fun clearFailedTokens() = failedTokens.clear()
}
