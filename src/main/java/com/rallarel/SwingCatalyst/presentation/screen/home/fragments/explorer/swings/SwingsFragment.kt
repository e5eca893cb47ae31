/*
 * Shows the user's swings by merging a locally observed swing list with the first page of server
 * swings. In choose-video mode, a tapped swing goes back to the calling activity instead of being
 * opened. Each load, whether from view creation, resume or pull-to-refresh, observes the local
 * list again, and every emission of that list starts a server request whose result decides between
 * the empty message and the merged list. initList runs before load so the adapter and its user
 * exist before any result arrives. The EXTRA_CHOOSE_VIDEO argument set by newInstance switches
 * both the filtering and the click handling.
 */
package com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.swings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.AssetRepository
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.presentation.base.BaseFragment
import com.rallarel.SwingCatalyst.presentation.screen.details.swing.SwingDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.base.BaseExplorerAdapter
import com.rallarel.SwingCatalyst.presentation.screen.playback.PlaybackActivity
import com.rallarel.SwingCatalyst.presentation.tools.ext.makeVisible
import com.rallarel.SwingCatalyst.presentation.tools.utils.SObserver

import kotlinx.android.synthetic.main.fragment_swings.*

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class SwingsFragment : BaseFragment() {

    private val mViewModel: SwingsViewModel by viewModel<SwingsViewModel>()

    private val mAssetRepository: AssetRepository by inject<AssetRepository>()

    private lateinit var mAdapter: SwingsAdapter

    private var offset = 0

    /**
     * The local swing list that the latest load observes.
     */
    private var localSwings: LiveData<List<Swing>>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_swings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initList()
        load()

        // Clearing the adapter first empties the rows until the reload sets a new list; both
        // server callbacks stop the spinner.
        srlRefreshLayout.setOnRefreshListener {
            mAdapter.clear()
            load()
        }
    }

    /**
     * On first display, onViewCreated and onResume both call load, so the local list is observed
     * twice in a row; getSwings removes the earlier observer, leaving one.
     */
    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load() {
        offset = 0
        getSwings()
    }

    private fun getSwings() {
        // Only the latest load observes the local list, so each local change asks the server once.
        localSwings?.removeObservers(this)
        // The returned LiveData is kept so that the next load can detach this observer.
        mViewModel
            .getSwings()
            .also { localSwings = it }
            .observe(this, Observer {
                // A null local list is treated as empty, so the server result alone decides what
                // is shown.
                when {
                    it != null -> {
                        getServerSwings(it)
                    }
                    else -> {
                        getServerSwings(ArrayList())
                    }
                }
            })
    }

    /**
     * Each call observes a new server LiveData for offset 0. The parameter is the emitted local
     * list, which shadows the field of the same name.
     */
    private fun getServerSwings(localSwings: List<Swing>) {
        mViewModel
            .getServerSwings(0)
            .observe(
                this, SObserver(
                    {
                        srlRefreshLayout.isRefreshing = false
                        when {
                            // The empty message appears only when both sides have nothing; for
                            // example, 0 local and 3 server swings still shows the list.
                            it.data.isNullOrEmpty() && localSwings.isEmpty() -> {
                                showEmptyMessage()
                            }
                            else -> {
                                hideEmptyMessage()
                                // In choose-video mode, server swings are kept only if
                                // getSwingVideoFile points to an existing file, and local swings
                                // only if their clip has a non-empty tempUri.
                                if (arguments!!.getBoolean(EXTRA_CHOOSE_VIDEO, false)) {
                                    // Null or empty server data is passed through unchanged, and
                                    // filterAndShowResults handles it.
                                    val serverSwings = if (it.data.isNullOrEmpty()) {
                                        it.data
                                    } else {
                                        it.data?.filter { swing ->
                                            mAssetRepository
                                                .getSwingVideoFile(swing)
                                                .exists()
                                        }
                                    }
                                    filterAndShowResults(
                                        if (localSwings.isNotEmpty()) localSwings.filter { swing ->
                                            !swing.videoClip!!.tempUri.isNullOrEmpty()
                                        } else localSwings,
                                        serverSwings
                                    )
                                } else {
                                    filterAndShowResults(localSwings, it.data)
                                }
                            }
                        }
                    },
                    {
                        srlRefreshLayout.isRefreshing = false
                        handleError(it)
                    }
                )
            )
    }

    /**
     * If the local list is empty, the server list (or an empty list) is shown. If the server list
     * is empty, the local list is shown. Otherwise, local swings plus the server swings not
     * matched by containsSwing are sorted by Swing's natural order; for example, local [A, B] and
     * server [C, D] with C matched gives sorted [A, B, D].
     */
    private fun filterAndShowResults(localSwings: List<Swing>?, serverSwings: List<Swing>?) {
        when {
            localSwings.isNullOrEmpty() -> {
                mAdapter.setList(serverSwings ?: ArrayList())
            }
            serverSwings.isNullOrEmpty() -> {
                mAdapter.setList(localSwings)
            }
            else -> {
                val swings = ArrayList<Swing>()
                swings.addAll(localSwings)
                serverSwings.forEach {
                    if (!containsSwing(localSwings, it)) {
                        swings.add(it)
                    }
                }
                swings.sort()
                mAdapter.setList(swings)
            }
        }

    }

    /**
     * Returns true when some swing in the list has a swingServerId equal to the given swing's
     * swingLocalId and a clip whose tempUri is not null; an empty list returns false.
     */
    private fun containsSwing(list: List<Swing>, swing: Swing): Boolean {
        list.forEach {
            if (it.swingServerId == swing.swingLocalId && it.videoClip!!.tempUri != null) {
                return true
            }
        }
        return false
    }

    private fun showEmptyMessage() {
        container_emptyMessage.makeVisible(true)
        tv_emptyMessage.setText(R.string.explorer_empty_swings_message)
    }

    private fun hideEmptyMessage() {
        container_emptyMessage.makeVisible(false)
    }

    private fun initList() {
        mAdapter = SwingsAdapter(
            mAssetRepository,
            object : BaseExplorerAdapter.OnItemClickListener {
                override fun onItemClick(swing: Swing) {
                    // Normal mode opens the details screen with the swing under the "swing" extra;
                    // choose-video mode returns the swing to the caller instead.
                    if (!arguments!!.getBoolean(EXTRA_CHOOSE_VIDEO, false)) {
                        startActivity(
                            Intent(activity, SwingDetailsActivity::class.java).apply {
                                putExtra("swing", swing)
                            }
                        )
                    } else {
                        setResult(swing)
                    }
                }

                // Follows the same rule as onItemClick, but normal mode starts playback and passes
                // the whole Swing under the "uri" key.
                override fun onPlaybackClick(swing: Swing) {
                    if (!arguments!!.getBoolean(EXTRA_CHOOSE_VIDEO, false)) {
                        startActivity(
                            Intent(activity, PlaybackActivity::class.java).apply {
                                putExtra("uri", swing)
                            }
                        )
                    } else {
                        setResult(swing)
                    }

                }
            })
        // The user must be set before the first bind so that the adapter can mark shared swings.
        mAdapter.setUser(mViewModel.getUser())
        rv_swings.layoutManager = LinearLayoutManager(activity)
        rv_swings.adapter = mAdapter
    }

    /**
     * Sends the swing back under "video" with RESULT_OK and finishes the host activity; if the
     * fragment is detached, nothing happens.
     */
    private fun setResult(swing: Swing) {
        val intent = Intent().apply {
            putExtra("video", swing)
        }
        activity?.setResult(Activity.RESULT_OK, intent)
        activity?.finish()
    }

    companion object {
        private const val EXTRA_SWINGS_TAB = "swings"
        private const val EXTRA_CHOOSE_VIDEO = "choose_video"

        /**
         * Both values go into the fragment's arguments; chooseVideo is read by each click handler
         * and by the server-result branch.
         */
        fun newInstance(tab: Int, chooseVideo: Boolean) =
            SwingsFragment()
                .apply {
                    arguments = Bundle().apply {
                        putInt(EXTRA_SWINGS_TAB, tab)
                        putBoolean(EXTRA_CHOOSE_VIDEO, chooseVideo)
                    }
                }
    }
}
