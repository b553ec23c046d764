/*
 * Supplies the article list's row and footer views by overriding the base adapter's layout and
 * view-holder hooks. Article rows inflate one layout and bind according to subtype: documents show
 * the title and a preview, while links show the title with a link icon and no body. The footer
 * inflates its own layout, takes its texts from an injected StringResolver on bind, and forwards
 * button taps to footerClick. Row taps go through a throttled click on the row container to the
 * itemClick held by the base adapter.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.melvinia.beacon.sdk.core.di.BeaconKoinHolder
import com.melvinia.beacon.internal.domain.model.ArticleDocUI
import com.melvinia.beacon.internal.domain.model.ArticleLinkUI
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.common.adapter.BaseItemAdapter
import com.melvinia.beacon.internal.presentation.extensions.bindPreviewText
import com.melvinia.beacon.internal.presentation.extensions.ui.hide
import com.melvinia.beacon.internal.presentation.extensions.ui.show
import com.melvinia.beacon.internal.presentation.extensions.ui.throttledClick
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import org.koin.core.inject

internal class ArticleListAdapter(
    itemClick: (ArticleUI) -> Unit,
    private val footerClick: () -> Unit
) : BaseItemAdapter<ArticleUI>(itemClick) {

    override fun getItemLayout(): Int = R.layout.hs_beacon_item_article

    override fun createItemViewHolder(parent: ViewGroup): ItemViewHolder<ArticleUI> {
        // The parent is passed so the inflated root gets its layout params, and false leaves
        // attaching the view to the caller.
        return ArticleViewHolder(
            LayoutInflater
                .from(parent.context)
                .inflate(getItemLayout(), parent, false)
        )
    }

    override fun getFooterLayout(): Int = R.layout.hs_beacon_item_article_cant_find

    override fun createFooterViewHolder(parent: ViewGroup): FooterViewHolder {
        return CantFindViewHolder(
            LayoutInflater
                .from(parent.context)
                .inflate(getFooterLayout(), parent, false),
            footerClick
        )
    }

    class CantFindViewHolder(
        view: View,
        footerClick: () -> Unit
    ) : FooterViewHolder(view), BeaconKoinHolder {

        /**
         * This is resolved lazily through Koin, so the first lookup happens in bind rather than at
         * construction.
         */
        private val strings: StringResolver by inject()
        private val answerText: TextView = view.findViewById(R.id.cantFindAnswerText)
        private val answerButton: Button = view.findViewById(R.id.cantFindAnswerButton)

        init {
            // The listener is set once per holder here, so rebinding never adds another one.
            answerButton.setOnClickListener { footerClick() }
        }

        /**
         * Both texts are set again on every bind instead of once at construction.
         */
        override fun bind() {
            answerButton.text = strings.cantFindAnswerButtonText()
            answerText.text = strings.cantFindAnswerMessage()
        }
    }

    class ArticleViewHolder(
        override val containerView: View
    ) : ItemViewHolder<ArticleUI>(containerView), LayoutContainer {

        private fun bindDocument(title: String, preview: String?) {
            containerView.findViewById<TextView>(R.id.articleTitle).text = title

            // The icon is hidden here and shown in bindTitleOnly, so a reused row never keeps the
            // other subtype's icon state.
            containerView.findViewById<ImageView>(R.id.articleLinkIcon).hide()
            val bodyTextView = containerView.findViewById<TextView>(R.id.articleBody)
            bindPreviewText(preview, bodyTextView)
        }

        private fun bindTitleOnly(title: String) {
            containerView.findViewById<TextView>(R.id.articleTitle).text = title
            containerView.findViewById<ImageView>(R.id.articleLinkIcon).show()
            containerView.findViewById<TextView>(R.id.articleBody).hide()
        }

        override fun bind(item: ArticleUI, itemClick: (ArticleUI) -> Unit) {
            // There is no else branch, so any other ArticleUI subtype binds no views but still
            // gets the click handler.
            when (item) {
                is ArticleDocUI -> {
                    bindDocument(item.title, item.preview)
                }
                is ArticleLinkUI -> {
                    bindTitleOnly(item.title)
                }
            }

            // Uses the default click delay of the helper
            containerView.findViewById<ConstraintLayout>(R.id.articleContainer).throttledClick {
                // This passes the item captured at this bind, so a reused row reports its current
                // article.
                itemClick(item)
            }
        }
    }
}
