/*
 * Hands the page offset straight to SwingRepository and returns the repository's LiveData; the
 * view model keeps no state, so every call goes to the repository, including repeated offsets.
 */
package com.rallarel.SwingCatalyst.presentation.screen.home.fragments.store

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.rallarel.SwingCatalyst.data.api.model.base.StoreItem
import com.rallarel.SwingCatalyst.domain.SwingRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper
import com.rallarel.SwingCatalyst.domain.model.ListOf

class StoreItemsViewModel(
    private val mSwingRepository: SwingRepository
): ViewModel() {

    fun getStoreItems(offset:Int): LiveData<DataWrapper<ListOf<StoreItem>>> = mSwingRepository.getStoreItemsList(offset)


}
