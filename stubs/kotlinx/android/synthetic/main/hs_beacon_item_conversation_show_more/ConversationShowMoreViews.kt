// Stands in for the view properties the Kotlin android-extensions plugin generated from the layout
// hs_beacon_item_conversation_show_more (the plugin does not run on Kotlin 2.x).

package kotlinx.android.synthetic.main.hs_beacon_item_conversation_show_more

import android.widget.TextView
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer

internal val LayoutContainer.showMore: TextView get() = containerView!!.findViewById(R.id.showMore)
