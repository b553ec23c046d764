/*
 * Helpers for text widgets: render a TextView's markup as HTML with images, send URL taps to a
 * callback, and switch a TextInputLayout between its normal and error styling. showError(false)
 * and resetIfNotEmpty both fall back to initialState, so the normal look is defined in one place.
 * Stroke and hint colors come from a two-entry list keyed on focus.
 */
package com.melvinia.beacon.internal.presentation.extensions.ui

import android.content.res.ColorStateList
import android.os.Build
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.text.util.LinkifyCompat
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.presentation.common.BeaconColors
import com.melvinia.beacon.internal.presentation.common.widget.GlideImageGetter
import com.melvinia.beacon.internal.presentation.extensions.HtmlListTagHandler
import com.melvinia.beacon.ui.R

/**
 * The empty state set matches every state, so it must stay last: focused fields get colorFocused
 * and all others get colorNotFocused.
 */
private fun inputFieldStateList(
    @ColorInt colorFocused: Int,
    @ColorInt colorNotFocused: Int
) = ColorStateList(
    arrayOf(
        intArrayOf(android.R.attr.state_focused),
        intArrayOf()
    ),
    intArrayOf(colorFocused, colorNotFocused)
)

internal fun TextView.formatTextAsHtmlWithImages() {
    if (!text.isNullOrEmpty()) {
        val imageGetter = GlideImageGetter(this)
        val text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N on, list tags are rewritten by HtmlListTagHandler's helper before
            // parsing.
            HtmlListTagHandler.replaceHtmlListTagsWithCustomListTags(this.text.toString())
        } else {
            this.text.toString()
        }
        // The markup string was already captured, so the HTML parsed below starts from the
        // original text, not the linkified one.
        LinkifyCompat.addLinks(
            this,
            Linkify.ALL
        )

        // Flags 0 selects legacy parsing; images load through the GlideImageGetter bound to this
        // view, and tags the parser does not handle go to HtmlListTagHandler.
        setText(
            HtmlCompat.fromHtml(
                text,
                0,
                imageGetter,
                HtmlListTagHandler()
            )
        )
    }
}

/**
 * Swaps each URLSpan for a ClickableSpan over the same range, so a tap passes the span's URL to
 * onUrlClick instead of opening it; with a null callback, tapping a link does nothing.
 */
internal fun TextView.handleUrlClicks(onUrlClick: ((String) -> Unit)?) {
    val spannable = SpannableStringBuilder.valueOf(text)
    val urls = spannable.getSpans(0, spannable.length, URLSpan::class.java)
    for (span in urls) {
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                onUrlClick?.invoke(span.url)
            }
        }
        // The new span is set before the old one is removed because its range is read from the old
        // span.
        spannable.setSpan(
            clickableSpan,
            spannable.getSpanStart(span),
            spannable.getSpanEnd(span),
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        spannable.removeSpan(span)
    }
    text = spannable
    // Without LinkMovementMethod, ClickableSpan.onClick receives no taps.
    movementMethod = LinkMovementMethod.getInstance()
}

internal fun TextInputLayout.resetIfNotEmpty(
    textValue: Editable,
    colors: BeaconColors
) {
    // Clears the error styling once the field has text; an empty field keeps its current state.
    if (textValue.isNotEmpty()) {
        showError(
            hasError = false,
            colors = colors
        )
    }
}

internal fun TextInputLayout.initialState(
    colors: BeaconColors,
    @DrawableRes endIconDrawableId: Int? = null
) {
    // A null drawable id means no end icon; otherwise that drawable is shown as a custom icon.
    if (endIconDrawableId == null) {
        endIconMode = TextInputLayout.END_ICON_NONE
    } else {
        endIconMode = TextInputLayout.END_ICON_CUSTOM
        endIconDrawable = context.getDrawable(endIconDrawableId)
    }
    boxBackgroundColor = ContextCompat.getColor(
        context,
        R.color.hs_beacon_transparent
    )
    setBoxStrokeColorStateList(
        inputFieldStateList(
            colorFocused = colors.activationColor(),
            colorNotFocused = ContextCompat.getColor(
                context,
                R.color.hs_beacon_input_field_activation_not_focused
            )
        )
    )
    // The hint text and end icon share the default hint color in every state.
    ColorStateList.valueOf(
        ContextCompat.getColor(
            context,
            R.color.hs_beacon_default_hint_text
        )
    ).let {
        hintTextColor = it
        setEndIconTintList(it)
    }
}

/**
 * endIconDrawableId only matters when hasError is false, where it restores the normal icon; the
 * error state always shows the error drawable.
 */
internal fun TextInputLayout.showError(
    hasError: Boolean,
    colors: BeaconColors,
    @DrawableRes endIconDrawableId: Int? = null
) {
    if (hasError) {
        endIconMode = TextInputLayout.END_ICON_CUSTOM
        endIconDrawable = context.getDrawable(R.drawable.hs_beacon_ic_text_input_error)
        boxBackgroundColor = ContextCompat.getColor(
            context,
            R.color.hs_beacon_input_field_error_bg
        )
        @ColorInt val color = ContextCompat.getColor(
            context,
            R.color.hs_beacon_input_field_error_activation
        )
        setBoxStrokeColor(color)
        inputFieldStateList(
            colorFocused = color,
            colorNotFocused = ContextCompat.getColor(
                context,
                R.color.hs_beacon_input_field_error_activation_not_focused
            )
        ).let {
            setBoxStrokeColorStateList(it)
            // The hint reuses the error list, so it follows focus in the same way as the stroke.
            hintTextColor = it
        }
        setEndIconTintList(ColorStateList.valueOf(color))
    } else {
        // Reset
        initialState(
            colors = colors,
            endIconDrawableId = endIconDrawableId
        )
    }
}
