/*
 * Acts as a trampoline activity. It fetches the config in a main-thread coroutine, starts the home
 * screen or the contact form depending on docsEnabled, and then finishes itself. The companion
 * entry points store the signature in the datastore before starting it, and onDestroy cancels the
 * coroutine scope.
 */
package com.melvinia.beacon.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.core.domain.repository.BeaconRepository
import com.melvinia.beacon.core.domain.repository.ConfigFetchMode
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity
import com.melvinia.beacon.sdk.core.di.BeaconKoinHolder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.core.inject
import timber.log.Timber

/**
 * Opens the help centre: the home screen when the Beacon has docs, else straight to the contact
 * form. The config is fetched first (the stored one is used when that fails). In secure mode the
 * user's signature goes with every request.
 */
class BeaconActivity : Activity(), BeaconKoinHolder {

    private val repository: BeaconRepository by inject()
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scope.launch {
            val config = try {
                repository.getConfig(ConfigFetchMode.DEFAULT)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.w(e, "Beacon config not fetched")
                Beacon.datastore().getConfigWithOverrides()
            }
            val target = if (config.docsEnabled) HomeActivity::class.java else SendMessageActivity::class.java
            startActivity(Intent(this@BeaconActivity, target))
            finish()
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun open(context: Context) {
            // Replaces any signature left behind by an earlier openInSecureMode call.
            Beacon.datastore().signature = ""
            start(context)
        }

        @JvmStatic
        fun openInSecureMode(context: Context, signature: String) {
            Beacon.datastore().signature = signature
            start(context)
        }

        private fun start(context: Context) {
            val intent = Intent(context, BeaconActivity::class.java)
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
            // that isn't an Activity, such as the application context.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
