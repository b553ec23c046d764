/*
 * Fills a link preview row with the link's title and description, then lets bindMessageActions
 * choose between two bubble backgrounds. The first callback gives a middle background when the
 * item is grouped and a normal one otherwise. The second callback always sets the initial
 * background, whatever the grouped flag says. Unlike the message holder, this holder never changes
 * any author views.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.attachment

import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatUnfurledLink
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer

internal class UnfurledLinkViewHolder(
    override val containerView: View
) : ChatItemViewHolder<ChatUnfurledLink>(containerView),
    LayoutContainer {

    override fun bind(item: ChatUnfurledLink) {
        containerView.run {
            findViewById<AppCompatTextView>(R.id.chatItemUnfurledTitle)
                .apply { text = item.title }

            findViewById<AppCompatTextView>(R.id.chatItemUnfurledDescription)
                .apply { text = item.description }
        }

        // keepActions arrives as actionsClear and is forwarded as actionsShouldNotBeCleared, while
        // isGrouped arrives as isMiddleBubble.
        bindLinkActions(item.keepActions, item.isGrouped)
    }

    private fun bindLinkActions(actionsClear: Boolean, isMiddleBubble: Boolean) =
        containerView.run {
            val root = findViewById<RelativeLayout>(R.id.chatItemRootContainer)
            bindMessageActions(
                root,
                actionsShouldNotBeCleared = actionsClear,
                initialFun = { setMiddleBubble(isMiddleBubble) },
                finalFun = {
                    val bubble = findViewById<FrameLayout>(R.id.chatItemBubble)
                    bubble.background = ContextCompat.getDrawable(
                        root.context,
                        R.drawable.hs_beacon_agent_chat_initial_bubble_bg
                    )
                }
            )
        }

    /**
     * This version only swaps the background: true gives the middle drawable, and false gives the
     * normal one.
     */
    private fun setMiddleBubble(isMiddleBubble: Boolean) =
        containerView.run {
            val bubbleContainer = findViewById<FrameLayout>(R.id.chatItemBubble)
            val containerContext =
                findViewById<RelativeLayout>(R.id.chatItemRootContainer).context

            val background = if (isMiddleBubble) {
                R.drawable.hs_beacon_agent_chat_middle_bubble_bg
            } else {
                R.drawable.hs_beacon_agent_chat_normal_bubble_bg
            }

            bubbleContainer.background =
                ContextCompat.getDrawable(containerContext, background)
        }
}
