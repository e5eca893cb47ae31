/*
 * Shows a paged list of tour swings that can be refreshed by pulling down. A tapped swing either
 * opens its details or playback, or, in picker mode ("choose_video"), is returned to the host
 * activity. onViewCreated builds the adapter and list, then loads page 0. Each page's LiveData
 * result goes into the adapter: page 0 replaces the rows and later pages append. The fields offset
 * and count are shared between getSwings and the scroll listener, which asks for the next page
 * only when the latest count equals LIMIT.
 */
package com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.tours

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.AssetRepository
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.presentation.base.BaseFragment
import com.rallarel.SwingCatalyst.presentation.screen.details.tour.TourDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.ExplorerPagerAdapter
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.base.BaseExplorerAdapter
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.base.BasePaginationScrollListener
import com.rallarel.SwingCatalyst.presentation.screen.playback.PlaybackActivity
import com.rallarel.SwingCatalyst.presentation.tools.ext.makeVisible
import com.rallarel.SwingCatalyst.presentation.tools.utils.SObserver
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class ToursFragment : BaseFragment() {

    companion object {
        private const val EXTRA_SWINGS_TAB = "swings"
        /**
         * Page size: item offsets advance in steps of LIMIT, and a reported count of exactly LIMIT
         * is taken to mean another page may follow.
         */
        private const val LIMIT = 30

        /**
         * The "choose_video" flag stored here is read with !! by getSwings and both click
         * handlers, so they rely on the fragment being created through this method.
         */
        fun newInstance(tab: Int, chooseVideo: Boolean): ToursFragment {
            val fragment = ToursFragment()

            val bundle = Bundle()
            bundle.putInt(EXTRA_SWINGS_TAB, tab)
            bundle.putBoolean("choose_video", chooseVideo)
            fragment.arguments = bundle
            return fragment
        }
    }

    private val mViewModel: ToursViewModel by viewModel()
    private val mAssetRepository: AssetRepository by inject()
    private lateinit var mAdapter: ToursAdapter

    /**
     * Page index, not item offset; load resets it to 0 and the scroll listener increments it.
     */
    private var offset = 0
    /**
     * Count from the latest successful response, compared with LIMIT before another page is
     * fetched.
     */
    private var count = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_swings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initList must run before load, because the result callback writes into the lateinit
        // mAdapter.
        initList()
        load()

        requireView().findViewById<SwipeRefreshLayout>(R.id.srlRefreshLayout)
            .setOnRefreshListener {
                // Pull-to-refresh empties the rows and restarts from page 0.
                mAdapter.clear()
                load()
            }
    }

    private fun load() {
        offset = 0
        getSwings(offset)
    }

    override fun onResume() {
        super.onResume()
        // Makes every row rebind whenever the fragment resumes.
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Loading swing tours
     */
    private fun getSwings(offset: Int) {
        // Converts the page index to an item offset, so page 2 requests offset 60. Each call
        // observes a new LiveData owned by this fragment. The first lambda handles success and the
        // second handles failure, and both stop the refresh spinner.
        mViewModel.getSwings(offset * LIMIT).observe(this,
            SObserver({
                requireView().findViewById<SwipeRefreshLayout>(R.id.srlRefreshLayout)
                    .isRefreshing = false

                count = it.count
                // An empty first page shows the empty message. An empty later page leaves the
                // existing rows as they are.
                if (it.data.isEmpty()) {
                    // This offset is the page index passed to getSwings, which hides the field of
                    // the same name.
                    if (offset == 0) showEmptyMessage()
                } else {
                    hideEmptyMessage()
                    mAdapter.setSwingType(ExplorerPagerAdapter.EXPLORER_TOUR_SWINGS)

                    // In picker mode, only swings whose video file exists locally are listed. Page 0
                    // replaces the list and later pages append to it.
                    if (arguments!!.getBoolean("choose_video", false)) {
                        // Filtering happens after the fetch, so a picker page can hold fewer than
                        // LIMIT rows while the unfiltered count still decides paging.
                        val swings = it.data.filter { swing ->
                            mAssetRepository.getSwingVideoFile(swing).exists()
                        }
                        if (offset == 0) mAdapter.setList(swings) else mAdapter.addToList(swings)
                    } else {
                        if (offset == 0) {
                            mAdapter.setList(it.data)
                        } else {
                            mAdapter.addToList(it.data)
                        }
                    }
                }
            },
                {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.srlRefreshLayout)
                        .isRefreshing = false

                    handleError(it)
                }
            ))
    }

    /**
     * Shows the tour-specific text in the empty-state container.
     */
    private fun showEmptyMessage() {
        requireView().findViewById<LinearLayout>(R.id.container_emptyMessage).makeVisible(true)
        requireView().findViewById<TextView>(R.id.tv_emptyMessage).apply {
            text = getString(R.string.explorer_empty_tour_swings_message)
        }
    }

    private fun hideEmptyMessage() {
        requireView().findViewById<LinearLayout>(R.id.container_emptyMessage).makeVisible(false)
    }

    private fun initList() {
        mAdapter =
            ToursAdapter(mAssetRepository,
                object : BaseExplorerAdapter.OnItemClickListener {
                    override fun onItemClick(swing: Swing) {
                        // Normal mode opens tour details, while picker mode returns the swing
                        // instead.
                        if (!arguments!!.getBoolean("choose_video", false)) {
                            val intent = Intent(activity, TourDetailsActivity::class.java)
                            intent.putExtra("swing", swing)
                            startActivity(intent)
                        } else {
                            setResult(swing)
                        }
                    }

                    override fun onPlaybackClick(swing: Swing) {
                        if (!arguments!!.getBoolean("choose_video", false)) {
                            val intent = Intent(activity, PlaybackActivity::class.java)
                            // PlaybackActivity receives the swing under the "uri" key together
                            // with is_tour set to true.
                            intent.putExtra("uri", swing)
                            intent.putExtra("is_tour", true)
                            startActivity(intent)
                        } else {
                            setResult(swing)
                        }
                    }
                })

        requireView().findViewById<RecyclerView>(R.id.rv_swings).apply {
            layoutManager = LinearLayoutManager(activity)
        }

        requireView().findViewById<RecyclerView>(R.id.rv_swings).apply {
            adapter = mAdapter
        }

        requireView().findViewById<RecyclerView>(R.id.rv_swings).apply {
            // Only onLoadMore acts; the scroll direction callbacks do nothing.
            addOnScrollListener(object : BasePaginationScrollListener() {
                override fun onScrollDown() {
                }

                override fun onScrollUp() {
                }

                override fun onLoadMore() {
                    // The page index advances on every callback, but a request is sent only when
                    // count equals LIMIT. For example, a count of 30 after page 0 fetches page 1
                    // at offset 30, and a count of 12 stops paging.
                    offset++
                    if (count == LIMIT) getSwings(offset)
                }
            })
        }
    }

    /**
     * Hands the swing back under "video" with RESULT_OK and closes the host activity; both calls
     * are skipped when the fragment has no activity.
     */
    private fun setResult(swing: Swing) {
        val intent = Intent()
        intent.putExtra("video", swing)
        activity?.setResult(Activity.RESULT_OK, intent)
        activity?.finish()
    }
}
