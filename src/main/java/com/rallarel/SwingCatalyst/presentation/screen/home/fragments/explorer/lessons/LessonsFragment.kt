/*
 * Shows a paged list of lessons that loads 30 items at a time as the user scrolls down and reloads
 * from the start on pull-to-refresh. The "choose_video" argument switches the screen between two
 * modes. In browsing mode, taps open lesson details or playback. In picking mode, only lessons
 * with a local video file are listed, and a tap returns that lesson to the calling activity and
 * closes it. The field offset counts pages, while getSwings takes an item offset, so page 2 is
 * requested at item 60.
 */
package com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.lessons

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.AssetRepository
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.presentation.base.BaseFragment
import com.rallarel.SwingCatalyst.presentation.screen.details.lesson.LessonDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.base.BaseExplorerAdapter
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.base.BasePaginationScrollListener
import com.rallarel.SwingCatalyst.presentation.screen.playback.PlaybackActivity
import com.rallarel.SwingCatalyst.presentation.tools.ext.makeVisible
import com.rallarel.SwingCatalyst.presentation.tools.utils.SObserver
import kotlinx.android.synthetic.main.fragment_swings.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class LessonsFragment : BaseFragment() {

    companion object {

        private const val EXTRA_SWINGS_TAB = "swings"
        private const val LIMIT = 30

        fun newInstance(tab: Int, chooseVideo: Boolean): LessonsFragment {
            val bundle = Bundle()
            bundle.putInt(EXTRA_SWINGS_TAB, tab)
            bundle.putBoolean("choose_video", chooseVideo)
            val fragment = LessonsFragment()
            fragment.arguments = bundle
            return fragment
        }
    }


    /**
     * Index of the last requested page; load resets it to 0 and each load-more raises it by one.
     */
    private var offset: Int = 0

    private lateinit var mAdapter: LessonsAdapter
    private val mViewModel: LessonsViewModel by viewModel()
    /**
     * Count reported by the latest successful response; load-more only sends a request while this
     * equals LIMIT.
     */
    private var count: Int = 0
    private val mAssetRepository: AssetRepository by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_swings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initList()
        load()
        // Clearing the adapter before reloading means page 0 fills an empty list.
        srlRefreshLayout.setOnRefreshListener {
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
        // Rebinds every row each time the fragment resumes, for example after returning from
        // details or playback.
        mAdapter.notifyDataSetChanged()
    }

    private fun getSwings(offset: Int) {
        // The parameter offset is an item offset that shadows the page-index field, so offset == 0
        // below means the first page; each call observes the LiveData returned for that offset
        // against this fragment's lifecycle.
        mViewModel.getSwings(offset).observe(this, SObserver(
                onSuccess = { data ->
                    srlRefreshLayout.isRefreshing = false
                    count = data.count
                    if (data.data.isEmpty()) {
                        // An empty later page leaves the lessons already listed.
                        if (offset == 0) showEmptyMessage()
                    } else {
                        hideEmptyMessage()
                        // Each page is filtered to lessons whose local video file exists; the first
                        // filtered page replaces the list and later ones append to it.
                        if (arguments!!.getBoolean("choose_video", false)) {
                            // When picking a video, only lessons with a local video file are offered
                            val lessons = data.data.filter { mAssetRepository.getSwingVideoFile(it).exists() }
                            // In picking mode, a page whose lessons all lack a video file still
                            // counts as non-empty above, so the empty message stays hidden even if
                            // the filtered list is empty.
                            if (offset == 0) mAdapter.setList(lessons) else mAdapter.addToList(lessons)
                        } else {
                            when {
                                // In browsing mode, pages go into the adapter unfiltered: page 0
                                // replaces its contents and later pages append.
                                offset == 0 -> mAdapter.setList(data.data)
                                else -> mAdapter.addToList(data.data)
                            }
                        }
                    }
                },
                onError = {
                    srlRefreshLayout.isRefreshing = false
                    handleError(it)
                }
        ))
    }

    private fun showEmptyMessage() {
        container_emptyMessage.makeVisible(true)
        tv_emptyMessage.text = getString(R.string.explorer_empty_lessons_message)
    }

    private fun hideEmptyMessage() {
        container_emptyMessage.makeVisible(false)
    }

    private fun initList() {
        mAdapter = LessonsAdapter(
            fileRepository = mAssetRepository,
            onItemClickListener = object : BaseExplorerAdapter.OnItemClickListener {
                override fun onItemClick(swing: Swing) {
                    // Browsing opens the details screen with the lesson under "swing"; picking
                    // mode hands the lesson back through setResult.
                    if (!arguments!!.getBoolean("choose_video", false)) {
                        val intent = Intent(activity, LessonDetailsActivity::class.java)
                        intent.putExtra("swing", swing)
                        startActivity(intent)
                    } else {
                        setResult(swing)
                    }
                }

                override fun onPlaybackClick(swing: Swing) {
                    if (!arguments!!.getBoolean("choose_video", false)) {
                        val intent = Intent(activity, PlaybackActivity::class.java)
                        // Playback receives the whole Swing object under the "uri" key.
                        intent.putExtra("uri", swing)
                        startActivity(intent)
                    } else {
                        setResult(swing)
                    }
                }
            }
        )
        rv_swings.layoutManager = LinearLayoutManager(activity)
        rv_swings.adapter = mAdapter

        rv_swings.addOnScrollListener(object : BasePaginationScrollListener() {
            override fun onScrollDown() {
            }

            override fun onScrollUp() {

            }

            override fun onLoadMore() {
                // For example, after page 0 the field becomes 1 and listOffset is 30; the page
                // index still rises when the count check skips the request.
                offset += 1
                val listOffset = offset * LIMIT
                // A full page suggests more items are available
                if (count == LIMIT) {
                    getSwings(listOffset)
                }
            }
        })
    }

    /**
     * Returns the chosen lesson under "video" with RESULT_OK and finishes the host activity; both
     * calls do nothing if the fragment has no activity.
     */
    private fun setResult(swing: Swing) {
        val intent = Intent()
        intent.putExtra("video", swing)
        activity?.setResult(Activity.RESULT_OK, intent)
        activity?.finish()
    }

}
