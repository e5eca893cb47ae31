package com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.base

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls onLoadMore once the list is scrolled within the threshold of its last row, and again only
 * after the item count has changed (a new page, or a list cleared for a refresh).
 */
abstract class BasePaginationScrollListener : RecyclerView.OnScrollListener() {

    private var threshold = 5
    private var previousTotal = 0
    private var loading = false

    fun setScrollThreshold(threshold: Int) {
        this.threshold = threshold
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy > 0) onScrollDown() else if (dy < 0) onScrollUp()
        val manager = recyclerView.layoutManager as LinearLayoutManager
        val total = manager.itemCount
        if (total != previousTotal) {
            loading = false
            previousTotal = total
        }
        if (!loading && total > 0 && total - 1 - manager.findLastVisibleItemPosition() <= threshold) {
            loading = true
            onLoadMore()
        }
    }

    abstract fun onLoadMore()
    abstract fun onScrollDown()
    abstract fun onScrollUp()
}
