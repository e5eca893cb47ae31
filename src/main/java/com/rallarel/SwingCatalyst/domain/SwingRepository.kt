/*
 * Swing data from two sources. The local Room table is observed as a plain LiveData<List<Swing>>.
 * The server endpoints answer through a LiveData of DataWrapper and are called on the main thread.
 * Server lists are paged by an offset. The same interface also covers upload URLs, recording data,
 * store items and share requests.
 */
package com.rallarel.SwingCatalyst.domain

import androidx.annotation.MainThread
import androidx.lifecycle.LiveData

import com.rallarel.SwingCatalyst.data.api.model.base.StoreItem
import com.rallarel.SwingCatalyst.data.api.model.request.CreateShareRequest
import com.rallarel.SwingCatalyst.data.api.model.request.CreateSwingRequest
import com.rallarel.SwingCatalyst.data.api.model.response.CreateSwingResponse
import com.rallarel.SwingCatalyst.data.api.model.response.RecordingResponse
import com.rallarel.SwingCatalyst.domain.base.DataWrapper
import com.rallarel.SwingCatalyst.domain.model.ListOf
import com.rallarel.SwingCatalyst.domain.model.Swing

interface SwingRepository {

    /**
     * Unlike the server lists, this has no DataWrapper, so it has no error channel.
     */
    @MainThread
    fun getSwingList(): LiveData<List<Swing>>

    @MainThread
    fun getServerSwingList(offset: Int): LiveData<DataWrapper<ListOf<Swing>>>

    @MainThread
    fun getSwingById(id: String): LiveData<DataWrapper<Swing>>

    @MainThread
    fun getLessonsList(offset: Int): LiveData<DataWrapper<ListOf<Swing>>>

    @MainThread
    fun getTourSwingList(offset: Int): LiveData<DataWrapper<ListOf<Swing>>>

    fun saveSwing(swing: Swing)
    fun updateSwing(swing: Swing)
    fun deleteSwing(swing: Swing)
    fun clearTable()

    @MainThread
    fun getSasUrlForUpload(name: String): LiveData<DataWrapper<String>>

    @MainThread
    fun createServerSwing(request: CreateSwingRequest): LiveData<DataWrapper<CreateSwingResponse>>

    @MainThread
    fun deleteServerSwing(id: String): LiveData<DataWrapper<Boolean>>

    @MainThread
    fun getRecordingData(id: String): LiveData<DataWrapper<RecordingResponse>>

    @MainThread
    fun getStoreItemsList(offset: Int): LiveData<DataWrapper<ListOf<StoreItem>>>

    /**
     * Store items are fetched by a Long id, while swings use String ids.
     */
    @MainThread
    fun getStoreItemById(id: Long): LiveData<DataWrapper<StoreItem>>

    @MainThread
    fun purchaseStoreItem(id: String, token: String): LiveData<DataWrapper<Boolean>>

    /**
     * Same signature as MessageRepository.createShareRequest.
     */
    @MainThread
    fun createShareRequest(request: CreateShareRequest): LiveData<DataWrapper<Boolean>>
}
