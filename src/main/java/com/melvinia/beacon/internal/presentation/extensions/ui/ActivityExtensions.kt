/*
 * Activity helpers for checking orientation, reading string extras, finishing with a result,
 * viewing a local file through the app's FileProvider, and opening the system document picker.
 */
package com.melvinia.beacon.internal.presentation.extensions.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.melvinia.beacon.internal.presentation.common.BeaconFileProvider
import java.io.File

internal fun Activity.isInLandscape() =
    resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

/**
 * An absent or non-string extra yields an empty string instead of null.
 */
internal fun Activity.getIntentStringExtra(key: String): String {
    return intent.getStringExtra(key) ?: ""
}

internal fun Activity.finishWithResult(result: Int) {
    setResult(result)
    finish()
}

internal fun Activity.finishWithPayload(result: Int, payload: Bundle) {
    // The payload bundle is copied into a fresh Intent as extras, so the caller receives them
    // along with the result code.
    setResult(result, Intent().putExtras(payload))
    finish()
}

internal fun Activity.openFileFromUri(uri: Uri) {
    val file = File(uri.path)

    // The authority is this app's package name plus the provider's suffix; getUriForFile throws if
    // the file lies outside the paths that provider exposes.
    val fileUri = FileProvider.getUriForFile(
        this,
        applicationContext.packageName + BeaconFileProvider.authoritySuffix(),
        file
    )
    // The MIME type is guessed from the URI's file extension; for example, a name ending in .pdf
    // maps to application/pdf.
    val extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString())
    val mimetype: String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

    val intent = Intent(Intent.ACTION_VIEW)
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
    // The read grant lets the chosen viewer open the content URI.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    // When the extension has no known type, the wildcard is used so any viewer can be offered.
    if (mimetype == null || mimetype.isEmpty()) {
        intent.setDataAndType(fileUri, "*/*")
    } else {
        intent.setDataAndType(fileUri, mimetype)
    }

    startActivity(
        Intent.createChooser(
            intent,
            "Select an application to open the file"
        )
    )
}

internal fun Activity.openFileSelector() {
    // Lets the user pick a single openable document of any type; the result arrives in
    // onActivityResult under request code 1009.
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    intent.type = "*/*"

    startActivityForResult(intent, 1009)
}
