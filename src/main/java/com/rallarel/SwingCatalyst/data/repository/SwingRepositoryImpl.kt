/*
 * Bridges the app's swing data between a local DAO and a remote API service. Local writes and
 * deletes run on a background thread via Anko's doAsync and return nothing, while the local swing
 * list comes straight from the DAO as LiveData. Each remote method makes a fresh MutableLiveData,
 * queues an asynchronous call on the API service, and returns the LiveData at once. The matching
 * result callback later sets the LiveData's value to a DataWrapper, so observers see nothing until
 * the response arrives.
 */
package com.rallarel.SwingCatalyst.data.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.rallarel.SwingCatalyst.app.Constants
import com.rallarel.SwingCatalyst.data.api.SwingApiService
import com.rallarel.SwingCatalyst.data.api.model.base.StoreItem
import com.rallarel.SwingCatalyst.data.api.model.request.BuyItemRequest
import com.rallarel.SwingCatalyst.data.api.model.request.CreateShareRequest
import com.rallarel.SwingCatalyst.data.api.model.request.CreateSwingRequest
import com.rallarel.SwingCatalyst.data.api.model.response.CreateSwingResponse
import com.rallarel.SwingCatalyst.data.api.model.response.RecordingResponse
import com.rallarel.SwingCatalyst.data.storage.dao.SwingDao
import com.rallarel.SwingCatalyst.data.tools.ConverterResultCallback
import com.rallarel.SwingCatalyst.data.tools.SimpleResultCallback
import com.rallarel.SwingCatalyst.data.tools.StoreResultCallback
import com.rallarel.SwingCatalyst.data.tools.VoidResultCallback
import com.rallarel.SwingCatalyst.domain.PreferencesRepository
import com.rallarel.SwingCatalyst.domain.SwingRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper
import com.rallarel.SwingCatalyst.domain.model.ListOf
import com.rallarel.SwingCatalyst.domain.model.Swing

import org.jetbrains.anko.doAsync

class SwingRepositoryImpl(private val mSwingDao: SwingDao,
                          private val mPreferencesRepository: PreferencesRepository,
                          private val mSwingApiService: SwingApiService) : SwingRepository {
    /**
     * The DAO call runs inside doAsync, so the caller is not blocked, and neither completion nor
     * failure is reported back; updateSwing and deleteSwing follow the same pattern.
     */
    override fun saveSwing(swing: Swing) {
        doAsync { mSwingDao.addSwing(swing) }
    }

    override fun updateSwing(swing: Swing) {
        doAsync { mSwingDao.updateSwing(swing) }
    }

    override fun deleteSwing(swing: Swing) {
        doAsync { mSwingDao.deleteSwing(swing) }
    }

    /**
     * This is the only read that hands back the DAO's LiveData unchanged, with no wrapper and no
     * background call from this class.
     */
    override fun getSwingList(): LiveData<List<Swing>> {
        return mSwingDao.getSwings()
    }

    /**
     * Each call returns a new LiveData, so loading the next page means observing a new object.
     * With offset 0 this asks for the first 90 swing recordings; the user id is read from
     * preferences each time the method is called.
     */
    override fun getServerSwingList(offset: Int): LiveData<DataWrapper<ListOf<Swing>>> {
        val rez = MutableLiveData<DataWrapper<ListOf<Swing>>>()
        mSwingApiService.getRecordings(mPreferencesRepository.user.userId.toString(), Constants.CATEGORY_SWING, 90, offset)
                .enqueue(ConverterResultCallback { rez.value = it })

        return rez
    }

    /**
     * Same flow as getServerSwingList, but for the lesson category with a page size of 30, so an
     * offset of 30 requests the second page.
     */
    override fun getLessonsList(offset: Int): LiveData<DataWrapper<ListOf<Swing>>> {
        val rez = MutableLiveData<DataWrapper<ListOf<Swing>>>()
        mSwingApiService.getRecordings(mPreferencesRepository.user.userId.toString(), Constants.CATEGORY_LESSON, 30, offset)
                .enqueue(ConverterResultCallback { rez.value = it })

        return rez
    }

    override fun getTourSwingList(offset: Int): LiveData<DataWrapper<ListOf<Swing>>> {
        val rez = MutableLiveData<DataWrapper<ListOf<Swing>>>()
        // Unlike the two recording queries above, no user id is passed, so the request does not
        // depend on who is logged in.
        mSwingApiService.getTourSwings(1,30,offset)
            .enqueue(ConverterResultCallback{rez.value = it})
        return rez
    }

    override fun getRecordingData(id: String): LiveData<DataWrapper<RecordingResponse>> {
        val rez = MutableLiveData<DataWrapper<RecordingResponse>>()
        mSwingApiService.getRecordingData(id)
                .enqueue(SimpleResultCallback { rez.value = it })

        return rez
    }

    override fun getSasUrlForUpload(name: String): LiveData<DataWrapper<String>> {
        val rez = MutableLiveData<DataWrapper<String>>()
        mSwingApiService.getSasUrlForUpload(name)
                .enqueue(ConverterResultCallback{rez.value = it})

        return rez
    }

    /**
     * Runs on a background thread like the other local writes, so a read made right after this
     * call may still see the old rows.
     */
    override fun clearTable() {
        doAsync {
            mSwingDao.clearTable()
        }
    }

    override fun getSwingById(id: String): LiveData<DataWrapper<Swing>> {
        val rez = MutableLiveData<DataWrapper<Swing>>()
        mSwingApiService.getSwingById(id)
            .enqueue(ConverterResultCallback { rez.value = it })
        return rez
    }


    override fun createServerSwing(request: CreateSwingRequest): LiveData<DataWrapper<CreateSwingResponse>> {
        val rez = MutableLiveData<DataWrapper<CreateSwingResponse>>()
        mSwingApiService.createServerSwing(request)
            .enqueue(SimpleResultCallback { rez.value = it })

        return rez
    }

    /**
     * VoidResultCallback turns the reply into a DataWrapper of Boolean; callers get a success flag
     * rather than a response body. createShareRequest and purchaseStoreItem use the same callback.
     */
    override fun deleteServerSwing(id: String): LiveData<DataWrapper<Boolean>> {
        val rez = MutableLiveData<DataWrapper<Boolean>>()
        mSwingApiService.deleteServerSwing(id)
            .enqueue(VoidResultCallback { rez.value = it })

        return rez
    }

    override fun createShareRequest(request: CreateShareRequest): LiveData<DataWrapper<Boolean>> {
        val rez = MutableLiveData<DataWrapper<Boolean>>()
        mSwingApiService.createShareRequest(request)
            .enqueue(VoidResultCallback { rez.value = it })
        return rez
    }

    /**
     * Store items are fetched 30 at a time, and their replies go through StoreResultCallback
     * instead of the converter used for swings.
     */
    override fun getStoreItemsList(offset: Int): LiveData<DataWrapper<ListOf<StoreItem>>> {
        val rez = MutableLiveData<DataWrapper<ListOf<StoreItem>>>()
        mSwingApiService.getStoreItems(true, 30, offset)
                .enqueue(StoreResultCallback { rez.value = it })

        return rez
    }

    override fun getStoreItemById(id: Long): LiveData<DataWrapper<StoreItem>> {
        val rez = MutableLiveData<DataWrapper<StoreItem>>()
        mSwingApiService.getStoreItemById(id)
                .enqueue(SimpleResultCallback { rez.value = it })

        return rez
    }

    /**
     * The item id and token are packed into a BuyItemRequest before the call is queued.
     */
    override fun purchaseStoreItem(id: String, token: String): LiveData<DataWrapper<Boolean>> {
        val rez = MutableLiveData<DataWrapper<Boolean>>()
        mSwingApiService.purchaseStoreItem(BuyItemRequest(id, token))
                .enqueue(VoidResultCallback { rez.value = it })

        return rez
    }


}
