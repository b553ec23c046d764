/*
 * Applies the Beacon theme colors to views: backgrounds take the primary color, and text and icons
 * drawn on it take the text color. Buttons get enabled and disabled state lists that use fixed
 * resource colors when disabled. Tabs and secondary text use the text color at reduced alpha, and
 * lists tint their overscroll glow.
 */
package com.melvinia.beacon.internal.presentation.extensions.ui

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EdgeEffect
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.melvinia.beacon.ui.R

@Suppress("SsDuplicateCode")
internal fun View.applyBeaconColor(beaconColors: com.melvinia.beacon.internal.presentation.common.BeaconColors) {
    setBackgroundColor(beaconColors.primaryColor())
}

@Suppress("SsDuplicateCode")
internal fun ViewGroup.applyBeaconColor(beaconColors: com.melvinia.beacon.internal.presentation.common.BeaconColors) {
    setBackgroundColor(beaconColors.primaryColor())
}

@SuppressLint("RestrictedApi")
internal fun Button.applyBeaconColor(beaconColors: com.melvinia.beacon.internal.presentation.common.BeaconColors) {
    // ColorStateList picks the first state set that matches, so an enabled button gets the theme
    // text color and a disabled one gets the fixed disabled color.
    val textColors = ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_enabled),
            intArrayOf(-android.R.attr.state_enabled)
        ),
        intArrayOf(
            beaconColors.textColor(),
            ContextCompat.getColor(
                context,
                R.color.hs_beacon_button_disabled_text
            )
        )
    )

    val backgroundColors = ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_enabled),
            intArrayOf(-android.R.attr.state_enabled)
        ),
        intArrayOf(
            beaconColors.primaryColor(),
            ContextCompat.getColor(context, R.color.hs_beacon_button_disabled_bg)
        )
    )

    setTextColor(textColors)
    // Tinting recolors the existing background drawable per state rather than replacing it; a
    // MaterialButton's icon ignores state and always takes the text color.
    setBackgroundTintList(backgroundColors)
    (this as? MaterialButton)?.iconTint = ColorStateList.valueOf(beaconColors.textColor())
}

internal fun ImageView.applyBeaconColor(
    beaconColors: com.melvinia.beacon.internal.presentation.common.BeaconColors,
    inverted: Boolean = false
) {
    // Inverted mode draws the icon in the text color over a background tinted with the primary
    // color; otherwise only the icon is tinted, using the primary color.
    if (inverted) {
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(beaconColors.textColor()))
        this.background.tint(beaconColors.primaryColor())
    } else {
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(beaconColors.primaryColor()))
    }
}

internal fun ProgressBar.applyBeaconColor(beaconColors: com.melvinia.beacon.internal.presentation.common.BeaconColors) {
    indeterminateTintList = ColorStateList.valueOf(beaconColors.primaryColor())
}

internal fun TextView.applyBeaconTextColor(beaconColors: com.melvinia.beacon.internal.presentation.common.BeaconColors) {
    setTextColor(beaconColors.textColor())
}

@Suppress("SsDuplicateCode")
internal fun RecyclerView.applyBeaconColor(beaconColors: com.melvinia.beacon.internal.presentation.common.BeaconColors) {

    // Every edge effect the list creates, for any direction, is colored with the primary color.
    setEdgeEffectFactory(object : RecyclerView.EdgeEffectFactory() {
        override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
            return EdgeEffect(view.context).apply {
                color = beaconColors.primaryColor()
            }
        }
    })
}

internal fun TabLayout.applyBeaconColor(beaconColors: com.melvinia.beacon.internal.presentation.common.BeaconColors) {
    // This keeps the text color's RGB and sets its alpha to 180 of 255.
    val light60Opacity = ColorUtils.setAlphaComponent(beaconColors.textColor(), 180)

    setSelectedTabIndicatorColor(beaconColors.textColor())
    setBackgroundColor(beaconColors.primaryColor())
    // Unselected tabs use the translucent color and the selected tab uses the full text color.
    setTabTextColors(light60Opacity, beaconColors.textColor())
}

internal fun TextView.applyReducedAlphaBeaconTextColor(beaconColors: com.melvinia.beacon.internal.presentation.common.BeaconColors) {
    // This is the same translucent text color used for unselected tabs.
    val light60Opacity = ColorUtils.setAlphaComponent(beaconColors.textColor(), 180)
    setTextColor(light60Opacity)
}
