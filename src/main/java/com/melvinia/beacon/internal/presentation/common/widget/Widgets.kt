/*
 * Small UI pieces built on Glide. AvatarView switches between a circular photo and an initials
 * label. GlideImageGetter hands Html.fromHtml an empty holder drawable at once, fills it when
 * Glide delivers the image, then makes the TextView render again. ItemAdapterBase maps a list
 * position to an id and opens a conversation only for enabled rows.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.Html
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.melvinia.beacon.internal.presentation.common.adapter.BaseListAdapter
import com.melvinia.beacon.internal.presentation.extensions.ui.hide
import com.melvinia.beacon.internal.presentation.extensions.ui.show

/**
 * A round avatar: the photo when there is one, else the person's initials.
 */
internal class AvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val initialsText = TextView(context).apply { gravity = Gravity.CENTER }

    init {
        // The label is added before the image, so the image is drawn on top when both are visible.
        addView(initialsText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun renderAvatarOrInitials(avatarUrl: String?, initials: String?) {
        // A null or empty url falls back to initials. Otherwise the label is hidden and the photo
        // is loaded and circle-cropped.
        if (avatarUrl.isNullOrEmpty()) {
            renderInitials(initials)
        } else {
            initialsText.hide()
            image.show()
            Glide.with(this).load(avatarUrl).circleCrop().into(image)
        }
    }

    fun renderInitials(initials: String?) {
        image.hide()
        // Null initials show as empty text.
        initialsText.text = initials.orEmpty()
        initialsText.show()
    }
}

/**
 * Loads the images of an HTML text with Glide and redraws the text when each arrives.
 */
internal class GlideImageGetter(private val textView: TextView) : Html.ImageGetter {

    /**
     * fromHtml needs a drawable right away. The holder starts with empty bounds and no content, so
     * it takes no space until the load finishes.
     */
    override fun getDrawable(source: String): Drawable {
        val holder = HolderDrawable()
        Glide.with(textView).load(source).into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                // The image is scaled down to the TextView's width, never up, and keeps its
                // intrinsic width while the view is not laid out (width 0). For example, 800x400
                // in a 400px view gives width 400.
                val width = minOf(resource.intrinsicWidth, textView.width.takeIf { it > 0 } ?: resource.intrinsicWidth)
                // The aspect ratio is kept: 400 * 400 / 800 = 200. A zero intrinsic width avoids
                // the division by keeping the intrinsic height.
                val height = if (resource.intrinsicWidth > 0) resource.intrinsicHeight * width / resource.intrinsicWidth else resource.intrinsicHeight
                resource.setBounds(0, 0, width, height)
                holder.setBounds(0, 0, width, height)
                holder.inner = resource
                // Assigning the same text again makes the TextView lay out its spans anew, so the
                // holder's new bounds and content take effect.
                textView.text = textView.text
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                // Once Glide clears the target, the holder draws nothing but keeps its bounds.
                holder.inner = null
            }
        })
        return holder
    }

    /**
     * Alpha and colour filter are ignored. Drawing goes to inner when it is set.
     */
    private class HolderDrawable : Drawable() {
        var inner: Drawable? = null
        override fun draw(canvas: Canvas) {
            inner?.draw(canvas)
        }
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        @Suppress("OVERRIDE_DEPRECATION")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}

/**
 * Resolves the rows of a list by position for a row helper: the row's title (the id to open)
 * and whether it can be opened.
 */
internal abstract class ItemAdapterBase(val layoutManager: LinearLayoutManager) {
    lateinit var itemAdapter: BaseListAdapter<*>

    abstract fun getItemTitle(position: Int): String
    abstract fun openConversation(position: Int, id: String)
    abstract fun isEnabled(position: Int): Boolean

    fun onItemClicked(position: Int) {
        // A click on a disabled row does nothing. On an enabled row, the title at that position is
        // passed as the id.
        if (isEnabled(position)) openConversation(position, getItemTitle(position))
    }
}
