package com.rallarel.SwingCatalyst.presentation.screen.share

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.rallarel.SwingCatalyst.data.api.model.request.CreateShareRequest
import com.rallarel.SwingCatalyst.data.api.model.response.RecordingResponse
import com.rallarel.SwingCatalyst.domain.SwingRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper

/**
 * Passes share requests and recording lookups from the screen to SwingRepository and returns the
 * repository's LiveData unchanged for the caller to observe.
 */
class ShareViewModel(private val mSwingRepository: SwingRepository) : ViewModel() {

    fun send(recordId: Long, userId: Long, comment: String): LiveData<DataWrapper<Boolean>> {
        // The third CreateShareRequest argument is fixed to false for every share sent here.
        return mSwingRepository.createShareRequest(CreateShareRequest(recordId, userId, false, comment))
    }

    fun getRecordingData(videoId: Long): LiveData<DataWrapper<RecordingResponse>> {
        // The repository takes the id as a String, so the Long is converted.
        return mSwingRepository.getRecordingData(videoId.toString())
    }
}
