/*
 * Serves a tour details screen with one read: it turns a Long recording id into a string, passes
 * it to SwingRepository and returns that LiveData of DataWrapper for observing.
 */
package com.rallarel.SwingCatalyst.presentation.screen.details.tour

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.rallarel.SwingCatalyst.data.api.model.response.RecordingResponse
import com.rallarel.SwingCatalyst.domain.SwingRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper

class TourDetailsViewModel(
    private val mSwingRepository: SwingRepository,
) : ViewModel() {

    fun getRecordingData(id: Long): LiveData<DataWrapper<RecordingResponse>> =
        mSwingRepository.getRecordingData(id.toString())


}
