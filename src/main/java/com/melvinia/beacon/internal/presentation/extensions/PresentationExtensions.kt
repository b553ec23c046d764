package com.melvinia.beacon.internal.presentation.extensions

import android.graphics.Color
import android.text.Editable
import android.text.Html
import android.text.SpannableString
import android.text.util.Linkify
import android.widget.TextView
import com.melvinia.beacon.internal.presentation.extensions.ui.hide
import com.melvinia.beacon.internal.presentation.extensions.ui.show
import org.xml.sax.XMLReader

internal fun String.isImage(): Boolean = startsWith("image/")

/** Web addresses and e-mails become links; the text is not read as HTML. */
internal fun String.linkifyWithoutFromHtml(): CharSequence =
    SpannableString(this).also { Linkify.addLinks(it, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES) }

/** "#RRGGBB" (or "#AARRGGBB") to a colour int. */
internal fun String.parseColor(): Int = Color.parseColor(this)

/** Shows the preview, or hides the view when there is none. */
internal fun bindPreviewText(preview: String?, textView: TextView) {
    if (preview.isNullOrBlank()) {
        textView.hide()
    } else {
        textView.text = preview
        textView.show()
    }
}

/**
 * Html.fromHtml drops list markup; lists are renamed to custom tags this handler draws as bullets
 * ("• ") and numbers ("1. ").
 */
internal class HtmlListTagHandler : Html.TagHandler {
    private val lists = ArrayDeque<Int>() // -1 for a bulleted list, else the last number used

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader?) {
        when (tag) {
            UL -> if (opening) lists.addLast(-1) else lists.removeLastOrNull()
            OL -> if (opening) lists.addLast(0) else lists.removeLastOrNull()
            LI -> if (opening) {
                if (output.isNotEmpty() && output.last() != '\n') output.append('\n')
                val indent = "  ".repeat((lists.size - 1).coerceAtLeast(0))
                val current = lists.lastOrNull() ?: -1
                if (current < 0) {
                    output.append("$indent• ")
                } else {
                    lists[lists.size - 1] = current + 1
                    output.append("$indent${current + 1}. ")
                }
            } else if (output.isNotEmpty() && output.last() != '\n') {
                output.append('\n')
            }
        }
    }

    companion object {
        private const val UL = "beacon_ul"
        private const val OL = "beacon_ol"
        private const val LI = "beacon_li"

        fun replaceHtmlListTagsWithCustomListTags(html: String): String = html
            .replace(Regex("<(/?)ul(\\s[^>]*)?>", RegexOption.IGNORE_CASE), "<$1$UL>")
            .replace(Regex("<(/?)ol(\\s[^>]*)?>", RegexOption.IGNORE_CASE), "<$1$OL>")
            .replace(Regex("<(/?)li(\\s[^>]*)?>", RegexOption.IGNORE_CASE), "<$1$LI>")
    }
}
