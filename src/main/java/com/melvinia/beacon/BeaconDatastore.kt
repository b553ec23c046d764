/*
 * Declares the state the SDK works from: which Beacon and app it serves, the user, and what the
 * contact form holds. It also holds the Beacon's config, whose flags are exposed read-only and are
 * adjusted through setRawConfig and the override setters. Beacon's static calls reach it through
 * Beacon.datastore(), which throws until Builder.build has stored one.
 */
package com.melvinia.beacon

import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.ChatConfigApi
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle

/**
 * Everything the SDK keeps about the Beacon, its config and the current user.
 */
interface BeaconDatastore {
    var appId: String
    var beaconId: String
    var isVisitor: Boolean
    var agents: List<BeaconAgent>
    var installId: String
    var name: String?
    var email: String
    var signature: String
    var pushTokenRegistered: Boolean
    var pushToken: String
    var preFilledForm: PreFilledForm
    var contactFormDraft: PreFilledForm
    var sessionAttributes: MutableMap<String, String>
    var showPrefilledCustomFields: Boolean
    var logsEnabled: Boolean
    var suggestionArticles: List<SuggestedArticle?>
    var hasPreviousConversations: Boolean
    /**
     * Beacon.addAttributeWithKey changes the map it reads and assigns it back, so the change also
     * passes through this setter.
     */
    var userAttributes: MutableMap<String, String>
    var shouldIdentifyCustomer: Boolean
    val beaconUser: BeaconUser
    val chatEnabled: Boolean
    val chatConfig: ChatConfigApi
    val docsEnabled: Boolean
    val messagingEnabled: Boolean
    val overrideMessagingEnabled: Boolean
    val companyName: String
    val enablePreviousMessages: Boolean
    val contactFormOptions: ContactFormConfigApi
    val authType: BeaconAuthType

    fun userHasEmail(): Boolean
    fun setRawConfig(value: BeaconConfigApi)
    fun setOverrideDocsEnabled(value: Boolean)
    fun setOverrideChatEnabled(value: Boolean)
    fun setOverrideMessagingEnabled(value: Boolean)
    fun setBeaconConfigOverrides(value: BeaconConfigOverrides)
    fun getConfigWithOverrides(): BeaconConfigApi
    fun addSpecialAttributes(jobTitle: String?, avatarUrl: String?, company: String?)
    fun clearContactFormDraft()
    fun clearPrefilledForm()
    fun clearSessionAttributes()
    /**
     * Beacon.login turns a null e-mail into an empty string before calling this, while name may
     * still be null.
     */
    fun login(email: String, name: String?)
    fun clear()
    fun logout()
}
