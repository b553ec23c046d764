/*
 * Carries the contact form from picked files to the server. AttachmentRepository records each
 * content URI with a display name and MIME type, and MessageRepository reads those files,
 * base64-encodes them and sends them with the form fields. The picked list is shared between the
 * two classes; send clears it only after sendMessage returns, so a send that throws leaves the
 * files in place.
 */
package com.melvinia.beacon.core.domain.feature.message

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.domain.repository.BeaconRepository
import com.melvinia.beacon.core.domain.repository.ConfigFetchMode
import com.melvinia.beacon.internal.data.remote.RemoteApiClient
import com.melvinia.beacon.internal.domain.model.AttachmentBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.MessageBodyApi

/** A file chosen for the contact form. */
data class ChosenAttachment(val uri: Uri, val fileName: String, val mimeType: String)

/** The files chosen for the message being written. */
class AttachmentRepository(private val context: Context) {
    private val chosen = mutableListOf<ChosenAttachment>()

    fun add(uri: Uri): ChosenAttachment {
        val resolver = context.contentResolver
        // Falls back from the provider's display name to the URI's last path segment, then to
        // "attachment"; e.g. .../document/42 without a name gives 42.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "attachment"
        // Without a provider type the file is sent as application/octet-stream, and adding the
        // same URI twice lists it twice.
        return ChosenAttachment(uri, name, resolver.getType(uri) ?: "application/octet-stream").also { chosen.add(it) }
    }

    /**
     * Uses data-class equality, so it removes the first entry with an equal URI, name and type.
     */
    fun remove(attachment: ChosenAttachment) = chosen.remove(attachment)

    fun all(): List<ChosenAttachment> = chosen.toList()

    fun clear() = chosen.clear()

    /**
     * A provider that returns no stream yields an empty array, which is then sent as an empty
     * file.
     */
    internal fun read(attachment: ChosenAttachment): ByteArray =
        context.contentResolver.openInputStream(attachment.uri)?.use { it.readBytes() } ?: ByteArray(0)
}

/** Sends the contact form; the returned id is the new conversation's. */
class MessageRepository(
    private val apiClient: RemoteApiClient,
    private val repository: BeaconRepository,
    private val attachments: AttachmentRepository,
    private val datastore: BeaconDatastore
) {
    suspend fun send(name: String, email: String, subject: String, text: String, customFields: Map<String, String>): String {
        val files = attachments.all().map {
            // NO_WRAP keeps each encoded file on a single line.
            AttachmentBodyApi(it.fileName, it.mimeType, Base64.encodeToString(attachments.read(it), Base64.NO_WRAP))
        }
        val response = apiClient.sendMessage(MessageBodyApi(name, email, subject, text, customFields, files))
        attachments.clear()
        datastore.hasPreviousConversations = true
        return response.conversationId
    }

    /** The Beacon's custom fields, when its contact form has them (the config is fetched first when stale). */
    suspend fun customFields(): List<CustomField> {
        // Called only to refresh a stale config; its result is discarded.
        repository.getConfig(ConfigFetchMode.DEFAULT)
        return repository.getCustomFields()
    }
}

/** The user's previous conversations; having any lets the contact form go back. */
class InboxRepository(private val repository: BeaconRepository, private val datastore: BeaconDatastore) {
    suspend fun conversations(page: Int = 1): BeaconConversationsApi =
        repository.getConversations(page).also { if (it.items.isNotEmpty()) datastore.hasPreviousConversations = true }
}
