/*
 * Maps the three explorer tab positions to their page fragments, and passes each fragment its own
 * position and the shared chooseVideo flag. FragmentStatePagerAdapter saves and recreates page
 * fragments as the pager needs them.
 */
package com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.lessons.LessonsFragment
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.swings.SwingsFragment
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.tours.ToursFragment

class ExplorerPagerAdapter(
        fragmentManager: FragmentManager,
        private val chooseVideo: Boolean
) : FragmentStatePagerAdapter(fragmentManager) {

    override fun getItem(pos: Int): Fragment {
        // Any position outside 0..2 yields a blank Fragment, and getCount stops the pager from
        // asking for one.
        return when (pos) {
            EXPLORER_SWINGS -> SwingsFragment.newInstance(EXPLORER_SWINGS, chooseVideo)
            EXPLORER_LESSONS -> LessonsFragment.newInstance(EXPLORER_LESSONS, chooseVideo)
            EXPLORER_TOUR_SWINGS -> ToursFragment.newInstance(EXPLORER_TOUR_SWINGS, chooseVideo)
            else -> Fragment()
        }
    }

    override fun getCount(): Int {
        return EXPLORER_COUNT
    }

    companion object {
        const val EXPLORER_COUNT = 3

        /**
         * These positions are also the tab indices used by ExplorerFragment and the type values
         * compared in BaseExplorerAdapter.
         */
        const val EXPLORER_SWINGS = 0
        const val EXPLORER_LESSONS = 1
        const val EXPLORER_TOUR_SWINGS = 2
    }


}
