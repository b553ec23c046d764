/*
 * Maps list positions to conversation items for the row helper, which reads titles and enabled
 * state from each item's conversation and forwards the opening of a row, by id alone, to the
 * activity.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import androidx.recyclerview.widget.LinearLayoutManager
import com.melvinia.beacon.internal.presentation.common.widget.ItemAdapterBase

internal class ConversationActivity : ConversationScreen() {

    /**
     * Resolves conversation items from the adapter by position.
     */
    internal inner class ConversationRowHelper(
        layoutManager: LinearLayoutManager,
    ) : ItemAdapterBase(layoutManager) {

        /**
         * Null when the item at that position is not a conversation item.
         */
        private fun lookup(position: Int): Conversation.ConversationItem? {
            val item = itemAdapter.getItem(position)
            return (item as? Conversation.ConversationItem)
        }

        override fun getItemTitle(position: Int): String {
            // A missing item or conversation yields an empty title.
            return lookup(position)
                ?.let { it.conversation?.id }
                ?: ""
        }

        override fun openConversation(position: Int, id: String) {
            this@ConversationActivity.openConversation(id)
        }

        override fun isEnabled(position: Int): Boolean {
            // Rows with no resolvable conversation count as enabled.
            return lookup(position)?.conversation?.isEnabled() ?: true
        }
    }
}
