/*
 * Passes the item offset through to the swing repository's lessons list and returns its LiveData
 * wrapper of the page and count unchanged, with no caching here.
 */
package com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.lessons

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.rallarel.SwingCatalyst.domain.SwingRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper
import com.rallarel.SwingCatalyst.domain.model.ListOf
import com.rallarel.SwingCatalyst.domain.model.Swing

class LessonsViewModel(private val mSwingRepository: SwingRepository) : ViewModel() {
    fun getSwings(offset: Int): LiveData<DataWrapper<ListOf<Swing>>> = mSwingRepository.getLessonsList(offset)
}
