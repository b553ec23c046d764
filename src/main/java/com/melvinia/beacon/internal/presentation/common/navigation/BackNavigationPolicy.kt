/*
 * Decides whether the back action may leave a given Beacon screen, and performs the back
 * navigation.
 */
package com.melvinia.beacon.internal.presentation.common.navigation

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.presentation.common.BaseBeaconActivity
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity

internal class BackNavigationPolicy(
    private val datastore: BeaconDatastore
) {

    fun isBackAllowed(currentActivity: BaseBeaconActivity): Boolean {
        // The first matching branch wins: the message screen allows back only when docs are
        // enabled or earlier conversations exist, home never allows it, and any other screen
        // always does.
        return when (currentActivity) {
            is SendMessageActivity -> datastore.docsEnabled || datastore.hasPreviousConversations
            is HomeActivity -> false
            else -> true
        }
    }

    /**
     * This always reports the press as handled after navigating back.
     */
    fun handleBackPress(currentActivity: BaseBeaconActivity): Boolean {
        currentActivity.navigateBack()
        return true
    }
}
