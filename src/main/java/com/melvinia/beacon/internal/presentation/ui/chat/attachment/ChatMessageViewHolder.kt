/*
 * Fills an agent chat row from a ChatEventItem. A typing event shows animated loading dots; any
 * other event shows its body as linkified, clickable text. The author name and avatar are set
 * next, and then the layout step picks the bubble background and the avatar's visibility from the
 * item's standalone and grouped flags. Views are looked up by id on each bind, and each bind sets
 * their visibility again, because the holder is reused across items.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.attachment

import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.presentation.extensions.linkifyWithoutFromHtml
import com.melvinia.beacon.internal.presentation.extensions.ui.hide
import com.melvinia.beacon.internal.presentation.extensions.ui.invisible
import com.melvinia.beacon.internal.presentation.extensions.ui.margin
import com.melvinia.beacon.internal.presentation.extensions.ui.show
import com.melvinia.beacon.internal.presentation.extensions.ui.startVectorDrawableAnimation
import com.melvinia.beacon.internal.presentation.extensions.ui.stopVectorDrawableAnimation
import com.melvinia.beacon.internal.presentation.ui.chat.model.AssignedAgent
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatEventItem
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer

internal class ChatMessageViewHolder(
    override val containerView: View
) : ChatItemViewHolder<ChatEventItem>(containerView),
    LayoutContainer {

    /**
     * The order matters: bindLayout runs after bindAuthor, so its name and avatar visibility
     * changes land after the ones bindAuthor made.
     */
    override fun bind(item: ChatEventItem) {
        if (item.type == ChatEventType.isTypingMessage) {
            showTypingIndicator()
        } else {
            showMessageText(item.body)
        }

        bindAuthor(item.author)

        bindLayout(item)
    }

    /**
     * Called by the adapter on recycle; despite its name it stops the dots animation and does not
     * start it.
     */
    fun showLoadingDots() {
        containerView.findViewById<ImageView>(R.id.chatItemLoadingDots).stopVectorDrawableAnimation(true)
    }

    /**
     * Hides the message text and starts the dots drawable, so a typing row shows only the dots.
     */
    private fun showTypingIndicator() = containerView.run {
        findViewById<AppCompatTextView>(R.id.chatItemMessage).hide()

        findViewById<ImageView>(R.id.chatItemLoadingDots).show()

        findViewById<ImageView>(R.id.chatItemLoadingDots).startVectorDrawableAnimation(
            R.drawable.hs_beacon_loading_dots,
            true
        )
    }

    /**
     * When showName is false, the name view is hidden and the avatar uses avatarUrl, falling back
     * to initials. When it is true, bindAuthorName renders initials only and ignores avatarUrl.
     */
    private fun bindAuthor(item: AssignedAgent) {
        if (item.showName) {
            bindAuthorName(item)
        } else {
            containerView.apply {
                val authorNameTextView = findViewById<AppCompatTextView>(R.id.chatItemAuthorName)
                authorNameTextView.hide()

                val authorAvatarView = findViewById<AvatarView>(R.id.chatItemAuthorAvatar)
                authorAvatarView.renderAvatarOrInitials(item.avatarUrl, item.initials)
            }
        }
    }

    /**
     * Stops any dots animation left from an earlier typing bind before the text is shown.
     * LinkMovementMethod makes the linkified spans respond to taps.
     */
    private fun showMessageText(text: String) = containerView.run {
        findViewById<ImageView>(R.id.chatItemLoadingDots).stopVectorDrawableAnimation(true)

        findViewById<AppCompatTextView>(R.id.chatItemMessage).apply {
            show()

            this.text = text.linkifyWithoutFromHtml()
            this.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun bindAuthorName(item: AssignedAgent) {
        containerView.apply {
            val authorView = findViewById<AppCompatTextView>(R.id.chatItemAuthorName)
            // A null or empty name hides the view rather than leaving an empty line; for example,
            // a displayName of "" is hidden.
            if (item.displayName.isNullOrEmpty()) {
                authorView.hide()
            } else {
                authorView.show()
                authorView.text = item.displayName
            }

            val authorAvatarView = findViewById<AvatarView>(R.id.chatItemAuthorAvatar)
            authorAvatarView.renderInitials(item.initials)
        }
    }

    /**
     * A standalone item shows the avatar and sets the root's top margin to 0, but it leaves the
     * bubble background as it was.
     */
    private fun bindLayout(item: ChatEventItem) {
        if (item.isStandalone) {
            containerView.apply {
                findViewById<AvatarView>(R.id.chatItemAuthorAvatar).show()

                val rootContainer = findViewById<RelativeLayout>(R.id.chatItemRootContainer)
                rootContainer.margin(top = 0)
            }
        } else {
            containerView.apply {
                val root = findViewById<RelativeLayout>(R.id.chatItemRootContainer)
                // Which of the two callbacks runs, and when, is decided by bindMessageActions
                // using keepActions. The middle-bubble callback hides the name and the avatar,
                // while the initial-bubble callback shows the avatar again.
                bindMessageActions(
                    root,
                    actionsShouldNotBeCleared = item.keepActions,
                    initialFun = { setMiddleBubble(item.isGrouped) },
                    finalFun = { setInitialBubble(item.isGrouped) }
                )
            }
        }
    }

    /**
     * With isGrouped set to true the bubble gets the initial background; with false it gets the
     * normal one. The drawable is resolved through the root container's context.
     */
    private fun setInitialBubble(isInitialBubble: Boolean) =
        containerView.run {
            val bubbleContainer = findViewById<FrameLayout>(R.id.chatItemBubble)
            val containerContext = findViewById<RelativeLayout>(R.id.chatItemRootContainer).context

            val background = if (isInitialBubble) {
                R.drawable.hs_beacon_agent_chat_initial_bubble_bg
            } else {
                R.drawable.hs_beacon_agent_chat_normal_bubble_bg
            }

            bubbleContainer.background =
                ContextCompat.getDrawable(containerContext, background)

            findViewById<AvatarView>(R.id.chatItemAuthorAvatar).show()
        }

    /**
     * The name and avatar are removed before the background is chosen, so every bubble set through
     * this path appears without author details.
     */
    private fun setMiddleBubble(isMiddleBubble: Boolean) =
        containerView.run {
            findViewById<AppCompatTextView>(R.id.chatItemAuthorName).hide()
            findViewById<AvatarView>(R.id.chatItemAuthorAvatar).invisible()

            val bubbleContainer = findViewById<FrameLayout>(R.id.chatItemBubble)
            val containerContext = findViewById<RelativeLayout>(R.id.chatItemRootContainer).context

            val background = if (isMiddleBubble) {
                R.drawable.hs_beacon_agent_chat_middle_bubble_bg
            } else {
                R.drawable.hs_beacon_agent_chat_normal_bubble_bg
            }

            bubbleContainer.background =
                ContextCompat.getDrawable(containerContext, background)
        }
}
