/*
 * Shows store items in a two-column grid, loads them page by page from StoreItemsViewModel and
 * opens a details screen when an item is tapped. Once the activity is created, the list and
 * adapter are set up first, and then the first page is requested with offset 0. Later pages come
 * from the scroll listener calling getMoreItems, which keeps the page number in offset and the
 * size of the last page in count. Both kinds of response pass their data to the adapter through
 * setItems.
 */
package com.rallarel.SwingCatalyst.presentation.screen.home.fragments.store

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.data.api.model.base.StoreItem
import com.rallarel.SwingCatalyst.presentation.base.BaseFragment
import com.rallarel.SwingCatalyst.presentation.screen.details.store.StoreItemDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.base.BasePaginationScrollListener
import com.rallarel.SwingCatalyst.presentation.tools.ext.makeVisible
import com.rallarel.SwingCatalyst.presentation.tools.utils.SObserver
import org.koin.androidx.viewmodel.ext.android.viewModel

class StoreItemsFragment : BaseFragment() {

    private val mViewModel: StoreItemsViewModel by viewModel()

    companion object {
        // Page size: the server offset for page n is n * LIMIT, and a page of exactly LIMIT items
        // is taken to mean that more may follow.
        private const val LIMIT = 30
        fun newInstance() = StoreItemsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    )
            : View? {
        return inflater.inflate(R.layout.fragment_store_items, container, false)
    }

    private lateinit var mAdapter: StorePaginationAdapter
    /**
     * A page index, not an item offset; it is multiplied by LIMIT before it is sent.
     */
    private var offset = 0
    /**
     * The item count from the last response; getMoreItems compares it with LIMIT.
     */
    private var count = 0
    /**
     * initList must run first because the response callbacks in initStoreItems write to the
     * lateinit mAdapter.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initList()
        initStoreItems()
    }

    private fun initList() {
        mAdapter =  StorePaginationAdapter(context!!, object : StorePaginationAdapter.OnItemClickListener {
            override fun onItemClick(storeItem: StoreItem) {
                val intent = Intent(activity, StoreItemDetailsActivity::class.java)
                // The clicked item travels as an extra under "store_item", so StoreItem has to be
                // a type that putExtra accepts.
                intent.putExtra("store_item", storeItem)
                startActivity(intent)
            }
        })

        requireView().findViewById<RecyclerView>(R.id.rv_store).layoutManager = GridLayoutManager(activity, 2)
        requireView().findViewById<RecyclerView>(R.id.rv_store).adapter = mAdapter
        val scrollListener = object : BasePaginationScrollListener() {
            // The only scroll callback that does any work; it asks for the next page, and the up
            // and down callbacks stay empty.
            override fun onLoadMore() {
                getMoreItems()
            }

            override fun onScrollDown() {

            }

            override fun onScrollUp() {

            }
        }
        scrollListener.setScrollThreshold(12)

        requireView().findViewById<RecyclerView>(R.id.rv_store)
            .addOnScrollListener(scrollListener)

    }

    /**
     * Advances the page index before requesting; on the first call, for example, it asks for
     * offset 1 * 30 = 30.
     */
    fun getMoreItems() {
        offset++
        val newOffset = offset * LIMIT
        // Only a full previous page triggers a request; a short page, say 12 of 30, is treated as
        // the last one, so nothing is fetched.
        if (count == LIMIT) {
            mViewModel.getStoreItems(newOffset).observe(this, SObserver({
                count = it.count
                if (it.data != null && it.data.isNotEmpty()) {
                    mAdapter.setItems(it.data)
                }
            }, {
                handleError(it)
            }))
        }
    }

    private fun initStoreItems() {
        // The first load passes offset 0 directly, the same as 0 * LIMIT. A recreated view starts
        // its new list from the first page again.
        offset = 0
        mViewModel.getStoreItems(offset).observe(this, SObserver({ items ->
            count = items.count
            // An empty first page shows the empty-state text instead of grid content.
            if (items.data.isEmpty()) {
                showEmptyMessage(true)
            } else {
                mAdapter.setItems(items.data)
                showEmptyMessage(false)
            }
        }, {
            handleError(it)
        }))
    }

    /**
     * Shows or hides the empty-state text through the makeVisible extension.
     */
    private fun showEmptyMessage(show: Boolean) {
        requireView().findViewById<TextView>(R.id.tv_emptyMessage)
            .makeVisible(show)
    }
}
