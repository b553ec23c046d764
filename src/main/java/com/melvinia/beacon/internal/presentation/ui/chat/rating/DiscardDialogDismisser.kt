/*
 * Provides one shared click listener whose only action is to dismiss the dialog that received the
 * click.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

import android.content.DialogInterface

internal class DiscardDialogDismisser : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    companion object {
        val instance = DiscardDialogDismisser()
    }
}
