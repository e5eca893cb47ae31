/*
 * Backs the lesson details screen by forwarding to two repositories. Deleting a lesson and loading
 * its recording data both take a Long id sent on as a String, while getUser takes no id.
 */
package com.rallarel.SwingCatalyst.presentation.screen.details.lesson

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.rallarel.SwingCatalyst.data.api.model.response.RecordingResponse
import com.rallarel.SwingCatalyst.domain.SwingRepository
import com.rallarel.SwingCatalyst.domain.UserRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper
import com.rallarel.SwingCatalyst.domain.model.User

class LessonDetailsViewModel(
    private val mSwingRepository: SwingRepository,
    private val userRepository: UserRepository
) : ViewModel() {
    /**
     * The lesson id is sent to deleteServerSwing.
     */
    fun deleteLesson(id: Long): LiveData<DataWrapper<Boolean>> = mSwingRepository.deleteServerSwing(id.toString())
    fun getRecordingData(id: Long): LiveData<DataWrapper<RecordingResponse>> = mSwingRepository.getRecordingData(id.toString())
    fun getUser(): LiveData<DataWrapper<User>> = userRepository.getUserInfo()
}
