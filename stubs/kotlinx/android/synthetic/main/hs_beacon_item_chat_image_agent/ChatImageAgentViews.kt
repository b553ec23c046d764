// Stands in for the view properties the Kotlin android-extensions plugin generated from the layouts
// (the plugin does not run on Kotlin 2.x): one package per layout, each property a findViewById.

package kotlinx.android.synthetic.main.hs_beacon_item_chat_image_agent

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer

/**
 * Each read calls findViewById again, with no view cache like the one the android-extensions
 * plugin can keep for a LayoutContainer.
 */
internal val LayoutContainer.chatItemImageAgent: ImageView get() = containerView!!.findViewById(R.id.chatItemImageAgent)
internal val LayoutContainer.chatItemImageErrorContainer: View get() = containerView!!.findViewById(R.id.chatItemImageErrorContainer)
internal val LayoutContainer.chatItemDownloadingContainer: View get() = containerView!!.findViewById(R.id.chatItemDownloadingContainer)
internal val LayoutContainer.chatItemRootContainer: RelativeLayout get() = containerView!!.findViewById(R.id.chatItemRootContainer)
internal val LayoutContainer.chatItemAuthorAvatar: AvatarView get() = containerView!!.findViewById(R.id.chatItemAuthorAvatar)
internal val LayoutContainer.chatItemTapToRetry: View get() = containerView!!.findViewById(R.id.chatItemTapToRetry)
internal val LayoutContainer.chatItemTapToRetryText: TextView get() = containerView!!.findViewById(R.id.chatItemTapToRetryText)
internal val LayoutContainer.chatItemImageDownloadFailed: TextView get() = containerView!!.findViewById(R.id.chatItemImageDownloadFailed)
internal val LayoutContainer.chatItemDownloadingText: TextView get() = containerView!!.findViewById(R.id.chatItemDownloadingText)
