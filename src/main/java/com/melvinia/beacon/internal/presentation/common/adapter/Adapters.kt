/*
 * Two RecyclerView adapter bases. BaseItemAdapter owns its item list, replaces it wholesale and
 * adds one footer position after the items, routing each position to an item or footer holder.
 * BaseListAdapter leaves diffing to ListAdapter and view types and holders to subclasses. Both
 * bind each item holder with its item and one shared click callback.
 */
package com.melvinia.beacon.internal.presentation.common.adapter

import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/**
 * A list of items followed by one footer row.
 */
internal abstract class BaseItemAdapter<T>(
    private val itemClick: (T) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * setItems copies the elements in, so later changes to the caller's list are not seen here.
     */
    private val items = mutableListOf<T>()

    @LayoutRes
    abstract fun getItemLayout(): Int
    abstract fun createItemViewHolder(parent: ViewGroup): ItemViewHolder<T>
    @LayoutRes
    abstract fun getFooterLayout(): Int
    abstract fun createFooterViewHolder(parent: ViewGroup): FooterViewHolder

    fun setItems(newItems: List<T>) {
        items.clear()
        items.addAll(newItems)
        // Rebinds everything without diffing, since the whole list was replaced.
        notifyDataSetChanged()
    }

    /**
     * The extra slot is the footer, so an empty list still shows one row: count 1, with position 0
     * as the footer.
     */
    override fun getItemCount() = items.size + 1

    /**
     * The footer sits right after the last item. With 3 items, positions 0 to 2 are items and 3 is
     * the footer.
     */
    override fun getItemViewType(position: Int) = if (position == items.size) TYPE_FOOTER else TYPE_ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == TYPE_FOOTER) createFooterViewHolder(parent) else createItemViewHolder(parent)

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Dispatch goes by holder class, not view type, so an item holder that extended
        // FooterViewHolder would be bound as a footer. The unchecked cast assumes every other
        // holder is an ItemViewHolder<T>.
        when (holder) {
            is FooterViewHolder -> holder.bind()
            else -> (holder as ItemViewHolder<T>).bind(items[position], itemClick)
        }
    }

    abstract class ItemViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: T, itemClick: (T) -> Unit)
    }

    abstract class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind()
    }

    private companion object {
        const val TYPE_ITEM = 0
        const val TYPE_FOOTER = 1
    }
}

/**
 * A diffed list whose view types and holders come from the subclass.
 */
internal abstract class BaseListAdapter<T>(
    diffCallback: DiffUtil.ItemCallback<T>,
    private val itemClick: (T) -> Unit = {}
) : ListAdapter<T, BaseListAdapter.BaseViewHolder<T>>(diffCallback) {

    abstract fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<T>
    abstract fun resolveItemViewType(position: Int): Int

    // Made public so code outside the adapter can read an item by position.
    public override fun getItem(position: Int): T = super.getItem(position)

    // Submitting an empty list lets ListAdapter diff the removal of the rows.
    open fun clear() = submitList(emptyList())

    override fun getItemViewType(position: Int) = resolveItemViewType(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = onCreateItemViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: BaseViewHolder<T>, position: Int) = holder.bind(getItem(position), itemClick)

    abstract class BaseViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: T, itemClick: (T) -> Unit)
    }
}
