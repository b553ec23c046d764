// Stands in for the view properties the Kotlin android-extensions plugin generated from the layout
// hs_beacon_item_conversation (the plugin does not run on Kotlin 2.x).

package kotlinx.android.synthetic.main.hs_beacon_item_conversation

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer

internal val LayoutContainer.messagedReceived: TextView get() = containerView!!.findViewById(R.id.messagedReceived)
internal val LayoutContainer.ownerImage: AvatarView get() = containerView!!.findViewById(R.id.ownerImage)
internal val LayoutContainer.ownerLabel: TextView get() = containerView!!.findViewById(R.id.ownerLabel)
internal val LayoutContainer.threadDate: TextView get() = containerView!!.findViewById(R.id.threadDate)
internal val LayoutContainer.threadBody: TextView get() = containerView!!.findViewById(R.id.threadBody)
internal val LayoutContainer.attachmentsContainer: LinearLayout get() = containerView!!.findViewById(R.id.attachmentsContainer)
internal val LayoutContainer.unreadIndicator: View get() = containerView!!.findViewById(R.id.unreadIndicator)
