/*
 * Hosts a three-page tab pager whose pages come from ExplorerPagerAdapter, and hands them a
 * choose-video flag read from the fragment arguments. newInstance stores that flag and
 * onCreateView inflates the layout. onActivityCreated then wires the pager and the tab strip to
 * the inflated view.
 */
package com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.rallarel.SwingCatalyst.R

class ExplorerFragment : Fragment() {

    /**
     * Built on the first initPager call and reused on later calls, so a recreated view gets the
     * same adapter instance.
     */
    private var mExplorerAdapter: ExplorerPagerAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_explorer, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs here rather than in onCreateView because initPager reads views through requireView,
        // which throws until onCreateView has returned a view.
        initPager()
    }

    private fun initPager() {
        if (mExplorerAdapter == null) {
            // Without arguments, as when the fragment is not made through newInstance, the flag
            // falls back to false.
            mExplorerAdapter = if (arguments == null)
                ExplorerPagerAdapter(childFragmentManager, false)
            else
                ExplorerPagerAdapter(childFragmentManager, arguments!!.getBoolean(KEY_CHOOSE_VIDEO, false))
        }

        requireView().findViewById<ViewPager>(R.id.vp_explorer).apply {
            // A limit of 2 pages on each side of the current one keeps all three pages alive
            // whichever tab is shown.
            offscreenPageLimit = 2
        }.also {
            it.adapter = mExplorerAdapter
        }
        requireView().findViewById<TabLayout>(R.id.tl_explorer)
                .setupWithViewPager(requireView().findViewById(R.id.vp_explorer))
        // setupWithViewPager builds one tab per adapter page, and the titles are then set by the
        // adapter's position constants. The ?. skips any tab that does not exist.
        requireView().findViewById<TabLayout>(R.id.tl_explorer).getTabAt(ExplorerPagerAdapter.EXPLORER_SWINGS)?.text = getString(R.string.explorer_tab_swings)
        requireView().findViewById<TabLayout>(R.id.tl_explorer).getTabAt(ExplorerPagerAdapter.EXPLORER_LESSONS)?.text = getString(R.string.explorer_tab_lessons)
        requireView().findViewById<TabLayout>(R.id.tl_explorer).getTabAt(ExplorerPagerAdapter.EXPLORER_TOUR_SWINGS)?.text = getString(R.string.explorer_tab_tour_swings)
    }


    companion object {
        private const val KEY_CHOOSE_VIDEO = "choose_video"

        fun newInstance(chooseVideo: Boolean): ExplorerFragment {
            return ExplorerFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(KEY_CHOOSE_VIDEO, chooseVideo)
                }
            }
        }
    }

}
