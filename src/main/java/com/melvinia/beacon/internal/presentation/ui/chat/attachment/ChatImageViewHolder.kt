/*
 * Binds an image attachment chat row. `bind` resets the error and downloading panes, stores the
 * item, sets the labels, then loads the image through either the primary or the fallback
 * `ImageViewLoader`. The loader's start, success and error callbacks switch which status pane is
 * visible. The stored item is shared by the label binding and by the retry listener.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.attachment

import android.view.View
import com.melvinia.beacon.internal.presentation.common.ImageViewLoader
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.extensions.ui.hide
import com.melvinia.beacon.internal.presentation.extensions.ui.invisible
import com.melvinia.beacon.internal.presentation.extensions.ui.show
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentItem
import com.melvinia.beacon.sdk.core.di.BeaconKoinHolder
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.hs_beacon_item_chat_image_agent.*
import org.koin.core.inject

internal class ChatImageViewHolder(
    override val containerView: View,
    val onImageTap: (
        url: String,
        v: View
    ) -> Unit
) : ChatItemViewHolder<AttachmentItem>(containerView), BeaconKoinHolder,
    LayoutContainer {

    /**
     * Resolved through Koin with `by inject()`, so the resolver is looked up on first access, not
     * at construction.
     */
    private val labels: StringResolver by inject()
    /**
     * Reassigned on every bind, so a retry always reloads the item most recently bound to this
     * holder.
     */
    private lateinit var attachmentUi: AttachmentItem

    override fun bind(event: AttachmentItem) {
        // The listener captures `event`, so a tap reports the URL of the item bound at that
        // moment.
        this.chatItemImageAgent.setOnClickListener {
            val url = event.imageUrl()
            onImageTap(url, chatItemImageAgent)
        }

        chatItemImageAgent.clipToOutline = true
        // Both status panes start hidden so a recycled holder does not keep showing the previous
        // item's error or progress state.
        chatItemImageErrorContainer.hide()
        chatItemDownloadingContainer.hide()

        // This must come before `bindLabels`, which reads `attachmentUi`; on a first bind the
        // lateinit field would otherwise throw.
        attachmentUi = event
        bindLabels()

        // Available images use `load`; all others go straight to `loadFallback`.
        if (event.isImageAvailable()) {
            loadImage(event.imageUrl())
        } else {
            loadFallbackImage(event.imageUrl())
        }

        showAvatarAndBody(event)
    }

    private fun loadImage(url: String) {
        ImageViewLoader(chatItemImageAgent).load(
            imageUrl = url,
            onLoadSuccess = ::onSuccessLoadingImage,
            onLoadError = ::onError,
            onLoadStarted = ::onStart
        )
    }

    private fun loadFallbackImage(url: String) {
        ImageViewLoader(chatItemImageAgent).loadFallback(
            imageUrl = url,
            onLoadSuccess = ::onSuccessLoadingImage,
            onLoadError = ::onError,
            onLoadStarted = ::onStart
        )
    }

    private fun showAvatarAndBody(
        event: AttachmentItem
    ) {
        // The avatar is drawn only when the author is visible for this item.
        chatItemRootContainer.animateLayout(
            visible = event.isAuthorVisible(),
            onHidden = {
                chatItemAuthorAvatar.invisible()
            },
            onVisible = {
                chatItemAuthorAvatar.renderAvatarOrInitials(
                    avatarUrl = event.author.avatarUrl,
                    initials = event.author.initials
                )
                chatItemAuthorAvatar.show()
            }
        )
    }

    /**
     * This swaps the progress pane for the error pane and arms the retry tap.
     */
    private fun onError() {
        chatItemDownloadingContainer.hide()
        // Retrying always goes through the fallback loader
        chatItemTapToRetry.setOnClickListener {
            loadFallbackImage(attachmentUi.imageUrl())
        }
        chatItemImageErrorContainer.show()
    }

    /**
     * Each load start clears a previous error and shows progress.
     */
    private fun onStart() {
        chatItemImageErrorContainer.hide()
        chatItemDownloadingContainer.show()
    }

    private fun onSuccessLoadingImage() {
        chatItemDownloadingContainer.hide()
    }

    private fun bindLabels() {
        chatItemTapToRetryText.text = labels.tapToRetry()
        chatItemImageDownloadFailed.text = labels.imageDownloadFailed()
        chatItemDownloadingText.text = labels.downloading()

        chatItemImageAgent.contentDescription = attachmentUi.contentDescription()
    }
}
