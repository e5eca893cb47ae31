/*
 * Forwards the fragment's swing requests straight to the swing repository and reads the current
 * user from preferences, holding no state of its own.
 */
package com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.swings

import androidx.lifecycle.ViewModel

import com.rallarel.SwingCatalyst.domain.PreferencesRepository
import com.rallarel.SwingCatalyst.domain.SwingRepository
import com.rallarel.SwingCatalyst.domain.model.User

class SwingsViewModel(
    private val mSwingRepository: SwingRepository,
    private val mPreferencesRepository: PreferencesRepository
) : ViewModel() {

    fun getSwings() = mSwingRepository.getSwingList()

    /**
     * The offset is forwarded unchanged; the fragment always passes 0.
     */
    fun getServerSwings(offset: Int) = mSwingRepository.getServerSwingList(offset)

    fun getUser(): User {
        return mPreferencesRepository.user
    }
}
