/*
 * Plain data models for the Beacon config and for article responses. invalidBeacon is the blank-id
 * config, with every flag off and basic auth. withOverrides returns a copy where each non-null
 * override replaces docsEnabled, messagingEnabled or chatEnabled, and a null keeps the fetched
 * value. SdkVersion orders dotted versions numerically, part by part.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.BeaconConfigOverrides

/**
 * The Beacon config served for a beacon id. A blank id marks a config that was never fetched.
 */
data class BeaconConfigApi(
    val id: String,
    val companyName: String,
    val docsEnabled: Boolean,
    val messagingEnabled: Boolean,
    val display: DisplayConfigApi,
    val messaging: MessagingConfigApi,
    val labels: Map<String, String> = emptyMap()
) {
    fun isValid(): Boolean = id.isNotBlank()

    /**
     * E.g. overrides holding only docsEnabled = false turn a config with docs on into one with
     * docs off, leaving messaging and chat as fetched.
     */
    fun withOverrides(overrides: BeaconConfigOverrides): BeaconConfigApi = copy(
        docsEnabled = overrides.docsEnabled ?: docsEnabled,
        messagingEnabled = overrides.messagingEnabled ?: messagingEnabled,
        messaging = messaging.copy(chatEnabled = overrides.chatEnabled ?: messaging.chatEnabled)
    )
}

data class DisplayConfigApi(val color: String)

data class MessagingConfigApi(
    val chatEnabled: Boolean,
    val chat: ChatConfigApi,
    val contactForm: ContactFormConfigApi,
    val authType: BeaconAuthType
)

/** The chat's settings; realtime host and port are where its realtime service listens. */
data class ChatConfigApi(val ratingsEnabled: Boolean = true, val realtimeHost: String? = null, val realtimePort: Int = 0)

data class ContactFormConfigApi(
    val customFieldsEnabled: Boolean = false,
    val showName: Boolean = true,
    val showSubject: Boolean = true,
    val allowAttachments: Boolean = true
)

enum class BeaconAuthType { basic, secure }

/**
 * All flags are off and auth is basic; its blank id fails isValid.
 */
@JvmField
val invalidBeacon = BeaconConfigApi(
    id = "",
    companyName = "",
    docsEnabled = false,
    messagingEnabled = false,
    display = DisplayConfigApi(color = "#1292EE"),
    messaging = MessagingConfigApi(
        chatEnabled = false,
        chat = ChatConfigApi(),
        contactForm = ContactFormConfigApi(),
        authType = BeaconAuthType.basic
    )
)

/**
 * A dotted version such as "2.3.0"; compareTo gives -1, 0 or 1.
 */
data class SdkVersion(val value: String) : Comparable<SdkVersion> {
    override fun compareTo(other: SdkVersion): Int {
        val mine = parts()
        val theirs = other.parts()
        for (i in 0 until maxOf(mine.size, theirs.size)) {
            // Missing parts count as 0, so 2.3 equals 2.3.0, and parts compare as numbers, so 2.10
            // ranks above 2.9.
            val c = mine.getOrElse(i) { 0 }.compareTo(theirs.getOrElse(i) { 0 })
            if (c != 0) return if (c > 0) 1 else -1
        }
        return 0
    }

    // Non-numeric parts become 0, e.g. "2.x" gives [2, 0].
    private fun parts() = value.split('.').map { it.toIntOrNull() ?: 0 }

    companion object {
        @JvmField
        val DEFAULT = SdkVersion("0.0.0")
    }
}

data class SpecialUserAttributesCheckResult(
    val validJobTitle: String?,
    val validCompany: String?,
    val validAvatarURL: String?
)

data class ArticleApi(
    val id: String,
    val title: String,
    val preview: String? = null,
    val url: String? = null
)

data class ArticleDetailsApi(
    val id: String,
    val title: String,
    val text: String,
    val url: String? = null
)

data class ArticleSearchResponseApi(
    val items: List<ArticleApi>,
    val page: Int,
    val pages: Int
)
