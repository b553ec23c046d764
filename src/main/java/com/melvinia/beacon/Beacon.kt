package com.melvinia.beacon

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.melvinia.beacon.core.validation.SharedPreferencesDatastore
import com.melvinia.beacon.internal.presentation.inject.modules.beaconModules
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.sdk.core.di.BeaconKoin
import org.koin.dsl.koinApplication
import timber.log.Timber

/**
 * The help-centre SDK. Built once at app start with the Beacon's id; the static calls then
 * identify the user and prepare the contact form before BeaconActivity opens it.
 */
class Beacon private constructor(val beaconId: String, val logsEnabled: Boolean) {

    class Builder {
        private var beaconId: String = ""
        private var logsEnabled: Boolean = false

        fun withBeaconId(beaconId: String) = apply { this.beaconId = beaconId }

        fun withLogsEnabled(logsEnabled: Boolean) = apply { this.logsEnabled = logsEnabled }

        /** Stores the settings (a changed beacon id drops the stored config) and starts the SDK's Koin. */
        fun build(): Beacon {
            if (beaconId.isBlank()) throw SDKInitException("Beacon needs a beacon id: call withBeaconId before build")
            val context = BeaconInitProvider.appContext
                ?: throw SDKInitException("Beacon has no application context: BeaconInitProvider is not registered")
            if (logsEnabled && Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
            val store = SharedPreferencesDatastore(context)
            store.beaconId = beaconId
            store.logsEnabled = logsEnabled
            datastore = store
            BeaconKoin.app?.close()
            BeaconKoin.app = koinApplication { modules(beaconModules(context, store)) }
            return Beacon(beaconId, logsEnabled)
        }
    }

    companion object {
        private var datastore: BeaconDatastore? = null

        internal fun datastore(): BeaconDatastore =
            datastore ?: throw SDKInitException("Beacon is not initialised: call Beacon.Builder().build() first")

        /** Identifies the user: the name always, the e-mail only when it is valid. */
        @JvmStatic
        fun login(email: String?, name: String?) = datastore().login(email.orEmpty(), name)

        /** Adds (or replaces) one attribute of the user. */
        @JvmStatic
        fun addAttributeWithKey(key: String, value: String?) {
            val store = datastore()
            store.userAttributes = store.userAttributes.apply { put(key, value.orEmpty()) }
        }

        /** Values the contact form starts with. */
        @JvmStatic
        fun addPreFilledForm(preFilledForm: PreFilledForm) {
            datastore().preFilledForm = preFilledForm
        }
    }
}

/**
 * Hands the SDK the application context before Application.onCreate runs (register it in the
 * manifest with authorities "${applicationId}.beacon.init").
 */
class BeaconInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        appContext = context?.applicationContext
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        @Volatile
        internal var appContext: Context? = null
    }
}
