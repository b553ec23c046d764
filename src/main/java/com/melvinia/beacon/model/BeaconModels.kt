package com.melvinia.beacon.model

/**
 * Values the contact form starts with; customFieldValues maps a custom field id to its value.
 */
data class PreFilledForm(
    val name: String?,
    val subject: String,
    val message: String,
    val customFieldValues: Map<String, String>
)

@JvmField
val EMPTY_PREFILLED_FORM = PreFilledForm("", "", "", emptyMap())

/**
 * Local switches laid over the Beacon config fetched from the server; a null leaves the server's value.
 */
data class BeaconConfigOverrides(
    val docsEnabled: Boolean? = null,
    val chatEnabled: Boolean? = null,
    val messagingEnabled: Boolean? = null,
    val enablePreviousMessages: Boolean = true
)

fun emptyBeaconConfigOverrides() = BeaconConfigOverrides()

data class BeaconUser(
    val email: String,
    val name: String?,
    val company: String?,
    val jobTitle: String?,
    val avatar: String?,
    val attributes: Map<String, String>
)

data class SuggestedArticle(val id: String?, val text: String?, val url: String?)
