/*
 * Exposes swing operations to a screen by passing each call on to SwingRepository, plus one user
 * lookup to UserRepository. The local create, update and delete calls return nothing. The server,
 * recording, upload-URL and user calls return the repository's LiveData of DataWrapper for the
 * caller to observe. Long ids are turned into strings before they reach the swing repository, but
 * the user id is passed on as a Long.
 */
package com.rallarel.SwingCatalyst.presentation.screen.details.swing

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.rallarel.SwingCatalyst.data.api.model.request.CreateSwingRequest
import com.rallarel.SwingCatalyst.data.api.model.response.CreateSwingResponse
import com.rallarel.SwingCatalyst.data.api.model.response.RecordingResponse
import com.rallarel.SwingCatalyst.domain.SwingRepository
import com.rallarel.SwingCatalyst.domain.UserRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.domain.model.User
import com.rallarel.SwingCatalyst.presentation.tools.utils.deleteIfExist

class SwingDetailsViewModel(
    private val mSwingRepository: SwingRepository,
    private val userRepository: UserRepository
) : ViewModel() {

    //LOCAL
    fun createSwing(swing: Swing) {
        mSwingRepository.saveSwing(swing)
    }

    fun updateSwing(swing: Swing) {
        mSwingRepository.updateSwing(swing)
    }

    fun deleteSwing(swing: Swing) {
        mSwingRepository.deleteSwing(swing)
        // After the repository delete, the clip's temporary file is removed only when the swing
        // has a video clip and that clip has a tempUri; otherwise only the stored record is
        // deleted.
        swing.videoClip?.let {
            it.tempUri?.let { tempUri -> deleteIfExist(tempUri) }
        }
    }

    fun getSwingData(id: Long): LiveData<DataWrapper<Swing>> {
        return mSwingRepository.getSwingById(id.toString())
    }

    fun createServerSwing(request: CreateSwingRequest): LiveData<DataWrapper<CreateSwingResponse>> =
        mSwingRepository.createServerSwing(request)

    fun deleteServerSwing(id: Long): LiveData<DataWrapper<Boolean>> =
        mSwingRepository.deleteServerSwing(id.toString())

    fun getRecordingData(id: Long): LiveData<DataWrapper<RecordingResponse>> =
        mSwingRepository.getRecordingData(id.toString())


    fun getSasUrlForUpload(name: String): LiveData<DataWrapper<String>> =
        mSwingRepository.getSasUrlForUpload(name)

    fun getUser(id: Long): LiveData<DataWrapper<User>> = userRepository.getUser(id)

}
