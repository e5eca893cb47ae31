/*
 * Passes the fragment's item offset straight to the swing repository and returns its LiveData of
 * wrapped tour swing lists, keeping no cache or state of its own.
 */
package com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.tours

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.rallarel.SwingCatalyst.domain.SwingRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper
import com.rallarel.SwingCatalyst.domain.model.ListOf
import com.rallarel.SwingCatalyst.domain.model.Swing

class ToursViewModel(private val mSwingRepository: SwingRepository) :
    ViewModel() {

    fun getSwings(offset: Int): LiveData<DataWrapper<ListOf<Swing>>> =
        mSwingRepository.getTourSwingList(offset)
}
