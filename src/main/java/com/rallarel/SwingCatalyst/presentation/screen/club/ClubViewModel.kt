/*
 * Passes the repository's club list straight through as LiveData for the club screen, and each
 * getClubs call asks the repository again.
 */
package com.rallarel.SwingCatalyst.presentation.screen.club

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.rallarel.SwingCatalyst.domain.AssetRepository
import com.rallarel.SwingCatalyst.domain.model.Club

class ClubViewModel(
    private val mAssetRepository: AssetRepository
) : ViewModel() {
    fun getClubs(): LiveData<List<Club>> = mAssetRepository.getClubList()
}
