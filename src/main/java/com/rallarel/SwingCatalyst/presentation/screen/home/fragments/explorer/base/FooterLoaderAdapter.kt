/*
 * Subclasses supply the row holder, the binding and the ids, while this class decides that the
 * position equal to mItems.size is the loader. The loader has no item behind it, so it gets id -1
 * and is never bound. Rows and loader share one holder base type and are told apart by view type.
 */
package com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.base

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.presentation.tools.ext.layoutInflater

/**
 * Paged list adapter: the subclass's rows, then one loader row while the list is not empty.
 * setItems appends each page.
 */
abstract class FooterLoaderAdapter<T>(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Positions 0 until size map straight onto this list; it is protected so that subclasses can
     * read rows by position.
     */
    protected val mItems = ArrayList<T>()

    abstract fun getYourItemViewHolder(parent: ViewGroup): RecyclerView.ViewHolder
    abstract fun bindYourViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    abstract fun getYourItemId(position: Int): Long

    fun setItems(items: List<T>) {
        mItems.addAll(items)
        // The full refresh also moves the loader row to the new end.
        notifyDataSetChanged()
    }

    /**
     * An empty list shows no loader either. For example, 20 items give 21 rows, and position 20 is
     * the loader.
     */
    override fun getItemCount(): Int = if (mItems.isEmpty()) 0 else mItems.size + 1

    override fun getItemViewType(position: Int): Int = if (position == mItems.size) VIEW_TYPE_LOADER else VIEW_TYPE_ITEM

    /**
     * The loader has no item, so it gets -1 instead of a subclass id.
     */
    override fun getItemId(position: Int): Long = if (position == mItems.size) -1 else getYourItemId(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == VIEW_TYPE_LOADER)
            LoaderViewHolder(context.layoutInflater.inflate(R.layout.item_loader, parent, false))
        else getYourItemViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The loader holder needs no binding.
        if (holder !is LoaderViewHolder) bindYourViewHolder(holder, position)
    }

    companion object {
        private const val VIEW_TYPE_ITEM = 1
        private const val VIEW_TYPE_LOADER = 2
    }
}
