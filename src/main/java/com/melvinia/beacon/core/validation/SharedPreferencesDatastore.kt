/*
 * Keeps the Beacon SDK's persistent state in one private SharedPreferences file: user identity,
 * config and overrides, agents, form drafts, attributes, push token and flags. Plain values are
 * stored directly, while structured values are JSON written and read through MoshiSerializer; a
 * blank string or a null parse result falls back to a default. Nothing is cached in fields, so
 * each getter reads prefs again, and the config-derived properties re-parse and re-merge config
 * and overrides on every access. Construction creates an install id and then runs the SDK-version
 * check, which can drop the stored config through the upgrade callback. Identity setters go
 * through saveAndIdentify, which also raises the shouldIdentifyCustomer flag.
 */
package com.melvinia.beacon.core.validation

import android.content.Context
import android.content.SharedPreferences
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.common.JsonParser
import com.melvinia.beacon.core.util.getStringOrDefault
import com.melvinia.beacon.core.util.getStringOrEmpty
import com.melvinia.beacon.core.util.isValidEmail
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.ChatConfigApi
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.core.model.SdkVersion
import com.melvinia.beacon.internal.core.model.invalidBeacon
import com.melvinia.beacon.internal.core.util.AndroidURLValidator
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.EMPTY_PREFILLED_FORM
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.emptyBeaconConfigOverrides
import timber.log.Timber
import java.util.UUID

/**
 * The validators and the upgrade callback have defaults, so a Context alone is enough to build a
 * working datastore.
 */
class SharedPreferencesDatastore constructor(
    context: Context,
    private val sessionAttributeMapCleaner: SessionAttributeValidator = SessionAttributeValidator(),
    private val userSpecialAttributesValidator: SpecialUserAttributesValidator = SpecialUserAttributesValidator(
        AndroidURLValidator()
    ),
    private val sdkUpgradeCallback: SdkUpgradeCallback = DropConfigUpgradeCallback()
) : BeaconDatastore {
    private val store: JsonParser = MoshiSerializer

    /**
     * Property initializers run in declaration order before init, so prefs is ready by the time
     * ensureInstallId and upgradeSdkIfNeeded read it.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(Prefs.BEACON_PREFS, Context.MODE_PRIVATE)

    /**
     * The install id is created first; the stored SDK version is then compared and overwritten.
     */
    init {
        ensureInstallId()
        upgradeSdkIfNeeded()
    }

    override var appId: String
        get() = prefs.getStringOrEmpty(Prefs.APP_ID)
        set(value) {
            prefs.edit().putString(Prefs.APP_ID, value).apply()
        }

    override var beaconId: String
        get() = prefs.getStringOrEmpty(Prefs.BEACON_ID)
        set(value) {
            // The old id must be read before the write; reading it afterwards would always compare
            // equal. Example: "a" then "b" clears config and agents, while setting "a" twice
            // leaves them alone.
            val oldBeaconId = this.beaconId
            prefs.edit().putString(Prefs.BEACON_ID, value).apply()

            if (oldBeaconId != value) {
                clearConfig()
            }
        }

    /**
     * The default is true when the key is absent, so a fresh install, or one after clear(), counts
     * as a visitor until login sets it false.
     */
    override var isVisitor: Boolean
        get() = prefs.getBoolean(Prefs.IS_VISITOR, true)
        set(newValue) = prefs.edit().putBoolean(Prefs.IS_VISITOR, newValue).apply()

    override var agents: List<BeaconAgent>
        get() {
            val stringValue = prefs.getStringOrEmpty(Prefs.AGENTS)
            // A blank string means nothing was stored; the cast is unchecked because the adapter
            // is built from the raw List class.
            return if (stringValue.isNotBlank()) {
                store.parameterizedAdapter(List::class.java, BeaconAgent::class.java)
                    .fromJson(stringValue) as List<BeaconAgent>? ?: listOf()
            } else {
                listOf()
            }
        } set(value) {
            val jsonString = store.parameterizedAdapter(List::class.java, BeaconAgent::class.java)
                .toJson(value)

            prefs.edit().putString(Prefs.AGENTS, jsonString).apply()
        }

    /**
     * The email setter removes the key on empty input and ignores invalid addresses, so this is
     * true only once a value passing isValidEmail has been saved.
     */
    override fun userHasEmail(): Boolean {
        return email.isNotEmpty()
    }

    override fun setRawConfig(value: BeaconConfigApi) {
        val jsonTeam = store.adapterFor(BeaconConfigApi::class.java).toJson(value)
        // commit writes synchronously, unlike the apply calls elsewhere, so the new config is on
        // disk when this returns.
        prefs.edit().putString(Prefs.CONFIG, jsonTeam).commit()
    }

    override fun setOverrideDocsEnabled(value: Boolean) {
        // Each override setter reads the current overrides, changes one field and writes the whole
        // object back, so the other override fields keep their values.
        val newOverrides = getConfigOverrides().copy(docsEnabled = value)
        setBeaconConfigOverrides(newOverrides)
    }

    override fun setOverrideChatEnabled(value: Boolean) {
        val newOverrides = getConfigOverrides().copy(chatEnabled = value)
        setBeaconConfigOverrides(newOverrides)
    }

    override fun setOverrideMessagingEnabled(value: Boolean) {
        val newOverrides = getConfigOverrides().copy(messagingEnabled = value)
        setBeaconConfigOverrides(newOverrides)
    }

    override fun setBeaconConfigOverrides(value: BeaconConfigOverrides) {
        val jsonTeam =
            store.adapterFor(BeaconConfigOverrides::class.java)
                .toJson(value)
        prefs.edit().putString(Prefs.CONFIG_OVERRIDES, jsonTeam).apply()
    }

    /**
     * Returns invalidBeacon when no config is stored or when the parser returns null.
     */
    fun getConfig(): BeaconConfigApi {
        val stringValue = prefs.getStringOrEmpty(Prefs.CONFIG)
        val default = invalidBeacon
        return if (stringValue.isNotBlank()) {
            store.adapterFor(BeaconConfigApi::class.java)
                .fromJson(stringValue) ?: default
        } else {
            default
        }
    }

    fun getConfigOverrides(): BeaconConfigOverrides {
        val stringValue = prefs.getStringOrEmpty(Prefs.CONFIG_OVERRIDES)
        val default = emptyBeaconConfigOverrides()
        return if (stringValue.isNotBlank()) {
            store.adapterFor(BeaconConfigOverrides::class.java)
                .fromJson(stringValue) ?: default
        } else {
            default
        }

    }

    override fun getConfigWithOverrides(): BeaconConfigApi {
        // Used by most of the config-derived properties below, so each of those reads parses both
        // JSON strings again.
        return getConfig().withOverrides(getConfigOverrides())
    }

    override fun addSpecialAttributes(jobTitle: String?, avatarUrl: String?, company: String?) {
        // All three fields are replaced with the validator's results, and each assignment goes
        // through saveAndIdentify.
        val result = userSpecialAttributesValidator.checkSpecialAttributes(jobTitle, company, avatarUrl)
        this.company = result.validCompany
        this.jobTitle = result.validJobTitle
        this.avatar = result.validAvatarURL
    }

    /**
     * Built fresh on every read from the currently stored values, so it never goes stale but costs
     * several prefs reads and a map parse.
     */
    override val beaconUser: BeaconUser
        get() =
            BeaconUser(
                email,
                name,
                company,
                jobTitle,
                avatar,
                userAttributes
            )

    override var installId: String
        get() = prefs.getStringOrEmpty(Prefs.INSTALL_ID)
        set(value) = prefs.edit().putString(Prefs.INSTALL_ID, value).apply()

    /**
     * These nullable setters pass through saveAndIdentify; a null value is written with putString,
     * which removes the key.
     */
    override var name: String?
        get() = prefs.getString(Prefs.NAME, null)
        set(value) = saveAndIdentify(Prefs.NAME, value)

    var avatar: String?
        get() = prefs.getString(Prefs.AVATAR, null)
        set(value) = saveAndIdentify(Prefs.AVATAR, value)

    var company: String?
        get() = prefs.getString(Prefs.COMPANY, null)
        set(value) = saveAndIdentify(Prefs.COMPANY, value)

    var jobTitle: String?
        get() = prefs.getString(Prefs.JOB_TITLE, null)
        set(value) = saveAndIdentify(Prefs.JOB_TITLE, value)

    override var email: String
        get() = prefs.getStringOrEmpty(Prefs.EMAIL)
        set(value) {
            // Three cases: empty removes the key without marking the customer for identification,
            // a valid address is saved and marks it, and anything else is only logged, leaving the
            // previous email in place.
            if (value.isEmpty()) {
                prefs.edit().remove(Prefs.EMAIL).apply()
                Timber.w("Email is empty so removing")
            } else if (value.isValidEmail()) {
                saveAndIdentify(Prefs.EMAIL, value)
            } else {
                Timber.w("Email: $value *not* saved as was invalid")
            }
        }

    override var signature: String
        get() = prefs.getStringOrEmpty(Prefs.SIGNATURE)
        set(value) {
            prefs.edit().putString(Prefs.SIGNATURE, value).apply()
        }

    override var pushTokenRegistered: Boolean
        get() = prefs.getBoolean(Prefs.PUSH_TOKEN_REGISTERED, false)
        set(value) {
            prefs.edit().putBoolean(Prefs.PUSH_TOKEN_REGISTERED, value).apply()
        }

    override var pushToken: String
        get() = prefs.getStringOrEmpty(Prefs.PUSH_TOKEN)
        set(value) {
            prefs.edit().putString(Prefs.PUSH_TOKEN, value).apply()
        }

    /**
     * preFilledForm and contactFormDraft use the same JSON pattern under separate keys and both
     * fall back to EMPTY_PREFILLED_FORM.
     */
    override var preFilledForm: PreFilledForm
        get() {
            val stringValue = prefs.getStringOrEmpty(Prefs.PREFILL_FORM)
            val default = EMPTY_PREFILLED_FORM
            return if (stringValue.isNotBlank()) {
                store.adapterFor(PreFilledForm::class.java)
                    .fromJson(stringValue) ?: default
            } else {
                default
            }

        }
        set(value) {
            val jsonTeam =
                store.adapterFor(PreFilledForm::class.java).toJson(value)
            prefs.edit().putString(Prefs.PREFILL_FORM, jsonTeam).apply()
        }

    override var contactFormDraft: PreFilledForm
        get() {
            val stringValue = prefs.getStringOrEmpty(Prefs.SAVED_CONTACT_FORM_DRAFT)
            val default = EMPTY_PREFILLED_FORM
            return if (stringValue.isNotBlank()) {
                store.adapterFor(PreFilledForm::class.java)
                    .fromJson(stringValue) ?: default
            } else {
                default
            }

        }
        set(value) {
            val jsonTeam =
                store.adapterFor(PreFilledForm::class.java).toJson(value)
            prefs.edit().putString(Prefs.SAVED_CONTACT_FORM_DRAFT, jsonTeam).apply()
        }

    override fun clearContactFormDraft() {
        // Clearing writes EMPTY_PREFILLED_FORM as JSON rather than removing the key.
        contactFormDraft = EMPTY_PREFILLED_FORM
    }

    override fun clearPrefilledForm() {
        preFilledForm = EMPTY_PREFILLED_FORM
    }

    override fun clearSessionAttributes() {
        sessionAttributes = HashMap()
    }

    /**
     * The getter returns a new mutable map each time, so changes to it are not persisted unless
     * the map is assigned back.
     */
    override var sessionAttributes: MutableMap<String, String>
        get() {
            val jsonString = prefs.getStringOrEmpty(Prefs.SESSION_ATTRIBUTES)
            val map = if (jsonString.isNotBlank()) {
                store.parameterizedAdapter(
                    Map::class.java,
                    String::class.java,
                    String::class.java
                ).fromJson(jsonString) as Map<String, String>?
            } else {
                null
            }

            return map?.toMutableMap() ?: mutableMapOf()
        }
        set(value) {
            // Filtering happens only on write, so what is stored is the cleaner's output and not
            // the caller's map; unlike userAttributes, this does not mark the customer for
            // identification.
            val jsonString = store.parameterizedAdapter(
                Map::class.java,
                String::class.java,
                String::class.java
            )
                .toJson(sessionAttributeMapCleaner.filterAttributes(value))

            prefs.edit().putString(Prefs.SESSION_ATTRIBUTES, jsonString).apply()

        }

    override var showPrefilledCustomFields: Boolean
        get() = prefs.getBoolean(Prefs.SHOW_PREFILLED_CUSTOM_FIELDS, true)
        set(value) {
            prefs.edit().putBoolean(Prefs.SHOW_PREFILLED_CUSTOM_FIELDS, value).apply()
        }

    /**
     * These properties reflect the stored config merged with the overrides.
     */
    override val chatEnabled: Boolean
        get() = getConfigWithOverrides().messaging.chatEnabled

    override val chatConfig: ChatConfigApi
        get() = getConfigWithOverrides().messaging.chat

    override val docsEnabled: Boolean
        get() = getConfigWithOverrides().docsEnabled

    override val messagingEnabled: Boolean
        get() = getConfigWithOverrides().messagingEnabled

    /**
     * A null messagingEnabled override counts as true.
     */
    override val overrideMessagingEnabled: Boolean
        get() = getConfigOverrides().messagingEnabled ?: true

    /**
     * Read from the raw config, so overrides do not affect it.
     */
    override val companyName: String
        get() = getConfig().companyName

    /**
     * Read from the overrides alone, without the stored config.
     */
    override val enablePreviousMessages: Boolean
        get() = getConfigOverrides().enablePreviousMessages

    override val contactFormOptions: ContactFormConfigApi
        get() = getConfigWithOverrides().messaging.contactForm

    override val authType: BeaconAuthType
        get() = getConfigWithOverrides().messaging.authType

    override var logsEnabled: Boolean
        get() = prefs.getBoolean(Prefs.LOGS_ENABLED, false)
        set(value) {
            prefs.edit().putBoolean(Prefs.LOGS_ENABLED, value).apply()
        }

    /**
     * Stored under a key whose name differs from the property's, and list elements may be null.
     */
    override var suggestionArticles: List<SuggestedArticle?>
        get() = prefs.getStringOrEmpty(Prefs.ARTICLE_SUGGESTION_OVERRIDES).let { value ->
            if (value.isNotBlank()) {
                val type = store.parameterizedAdapter(
                    List::class.java, SuggestedArticle::class.java
                )
                type.fromJson(value) as List<SuggestedArticle?>? ?: listOf()
            } else {
                listOf()
            }
        }
        set(value) {
            store.parameterizedAdapter(
                List::class.java, SuggestedArticle::class.java
            ).toJson(value).also {
                prefs.edit().putString(Prefs.ARTICLE_SUGGESTION_OVERRIDES, it).apply()
            }
        }

    override var hasPreviousConversations: Boolean
        get() = prefs.getBoolean(Prefs.HAS_PREVIOUS_CONVERSATIONS, false)
        set(value) {
            prefs.edit().putBoolean(Prefs.HAS_PREVIOUS_CONVERSATIONS, value).apply()
        }

    /**
     * Same copy-on-read behaviour as sessionAttributes; the setter applies no filtering but marks
     * the customer for identification.
     */
    override var userAttributes: MutableMap<String, String>
        get() {
            val jsonString = prefs.getStringOrEmpty(Prefs.USER_ATTRIBUTES)
            val map = if (jsonString.isNotBlank()) {
                store.parameterizedAdapter(
                    Map::class.java,
                    String::class.java,
                    String::class.java
                ).fromJson(jsonString) as Map<String, String>?
            } else {
                null
            }

            return map?.toMutableMap() ?: mutableMapOf()
        }
        set(value) {
            val jsonString = store.parameterizedAdapter(
                Map::class.java,
                String::class.java,
                String::class.java
            )
                .toJson(value)
            saveAndIdentify(Prefs.USER_ATTRIBUTES, jsonString)
        }

    override var shouldIdentifyCustomer: Boolean
        get() = prefs.getBoolean(Prefs.SHOULD_IDENTIFY_CUSTOMER, false)
        set(value) {
            prefs.edit().putBoolean(Prefs.SHOULD_IDENTIFY_CUSTOMER, value).apply()
        }

    /**
     * Only sets the flag; within this class it goes back to false only through the public setter
     * or clear(), since a missing key reads as false.
     */
    private fun enableCustomerIdentification() {
        shouldIdentifyCustomer = true
    }

    override fun login(
        email: String,
        name: String?
    ) {
        // The visitor flag is cleared first and stays false even if the email turns out invalid
        // and is not saved; assigning name already marks the customer for identification.
        this.isVisitor = false
        this.name = name
        this.email = email
    }

    /**
     * Wipes every key, including appId, beaconId, config, overrides and the stored SDK version, so
     * the next construction reads SdkVersion.DEFAULT in readSdkVersion.
     */
    override fun clear() {
        // commit is synchronous, so the clear is done before a new install id is stored
        prefs.edit().clear().commit()
        ensureInstallId()
    }

    /**
     * Resets user-scoped keys only; appId, beaconId, config, overrides, agents, logsEnabled,
     * showPrefilledCustomFields and suggestionArticles are kept. The null assignments and
     * userAttributes go through saveAndIdentify, so shouldIdentifyCustomer ends up true.
     */
    override fun logout() {
        email = ""
        signature = ""
        name = null
        company = null
        jobTitle = null
        avatar = null
        userAttributes = HashMap()
        clearSessionAttributes()
        pushToken = ""
        pushTokenRegistered = false
        preFilledForm = EMPTY_PREFILLED_FORM
        contactFormDraft = EMPTY_PREFILLED_FORM
        isVisitor = true
        // Blanking the id first makes the following ensureInstallId generate a new UUID; without
        // it, the old id would be kept.
        installId = ""
        hasPreviousConversations = false
        ensureInstallId()
    }


    /**
     * Writes only when the stored id is empty, so repeated calls keep one id.
     */
    fun ensureInstallId() {
        if (installId.isEmpty()) {
            // A random id per install; it is wiped and regenerated on logout
            installId = UUID.randomUUID().toString()
        }
    }

    /**
     * Agents are emptied and the config is reset to invalidBeacon with a synchronous commit; the
     * overrides are left as they were.
     */
    private fun clearConfig() {
        agents = listOf()
        setRawConfig(invalidBeacon)
    }

    /**
     * The value is written with apply, so it is visible to reads right away, and the
     * identification flag is set after the write.
     */
    private fun saveAndIdentify(preference: String, value: String?) {
        prefs.edit().putString(preference, value).apply()
        enableCustomerIdentification()
    }

    private fun storeSdkVersion(currentVersion: SdkVersion) {
        prefs.edit().putString(Prefs.SDK_VERSION, currentVersion.value).apply()
    }

    /**
     * A missing key yields SdkVersion.DEFAULT, which is what a fresh install or a cleared store
     * reports.
     */
    private fun readSdkVersion(): SdkVersion =
        prefs.getStringOrDefault(Prefs.SDK_VERSION, SdkVersion.DEFAULT.value).let {
            SdkVersion(it)
        }

    private fun upgradeSdkIfNeeded() {
        val newVersion = SdkVersion("2.3.0")

        // The callback receives this datastore; with the default DropConfigUpgradeCallback, the
        // stored config is replaced by invalidBeacon.
        SdkVersionUpgrader.upgradeIfNewer(
            oldVersion = readSdkVersion(),
            newVersion = newVersion,
            onUpgrade = { sdkUpgradeCallback.onUpgrade(this) }
        )

        // The version is stored after every check, whatever the comparison result, so the next
        // construction reads this value as the old version.
        storeSdkVersion(newVersion)
    }

    /**
     * These strings are the persisted keys, so renaming one makes values already stored under the
     * old key unreachable.
     */
    private companion object Prefs {
        const val APP_ID = "com.melvinia.beacon.APP_ID"
        const val BEACON_PREFS = "com.melvinia.beacon.prefs"
        const val INSTALL_ID = "com.melvinia.beacon.INSTALL_ID"
        const val BEACON_ID = "com.melvinia.beacon.BEACON_ID"
        const val NAME = "com.melvinia.beacon.NAME"
        const val COMPANY = "com.melvinia.beacon.COMPANY"
        const val JOB_TITLE = "com.melvinia.beacon.JOB_TITLE"
        const val AVATAR = "com.melvinia.beacon.AVATAR"
        const val EMAIL = "com.melvinia.beacon.EMAIL"
        const val SIGNATURE = "com.melvinia.beacon.SIGNATURE"
        const val USER_ATTRIBUTES = "com.melvinia.beacon.USER_ATTRIBUTES"
        const val IS_VISITOR = "com.melvinia.beacon.IS_VISITOR"
        const val CONFIG = "com.melvinia.beacon.CONFIG"
        const val CONFIG_OVERRIDES = "com.melvinia.beacon.CONFIG_OVERRIDES"
        const val AGENTS = "com.melvinia.beacon.AGENTS"
        const val SESSION_ATTRIBUTES = "com.melvinia.beacon.SESSION_ATTRIBUTES"
        const val PUSH_TOKEN = "com.melvinia.beacon.PUSH_TOKEN"
        const val PUSH_TOKEN_REGISTERED = "com.melvinia.beacon.PUSH_TOKEN_REGISTERED"
        const val PREFILL_FORM = "com.melvinia.beacon.PREFILL_FORM"
        const val SAVED_CONTACT_FORM_DRAFT = "com.melvinia.beacon.SAVED_CONTACT_FORM_DRAFT"
        const val SHOULD_IDENTIFY_CUSTOMER = "com.melvinia.beacon.SHOULD_IDENTIFY_CUSTOMER"
        const val SHOW_PREFILLED_CUSTOM_FIELDS = "com.melvinia.beacon.SHOW_PREFILLED_CUSTOM_FIELDS"
        const val LOGS_ENABLED = "com.melvinia.beacon.LOGS_ENABLED"
        const val HAS_PREVIOUS_CONVERSATIONS = "com.melvinia.beacon.HAS_PREVIOUS_CONVERSATIONS"
        const val ARTICLE_SUGGESTION_OVERRIDES =
            "com.melvinia.beacon.ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES"
        const val SDK_VERSION =
            "com.melvinia.beacon.SDK_VERSION"
    }
}
