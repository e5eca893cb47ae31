/*
 * Marks a swing with the stored user and that user's id, then passes it to the swing repository;
 * CaptureActivity calls saveSwing after trimming succeeds.
 */
package com.rallarel.SwingCatalyst.presentation.screen.capture

import androidx.lifecycle.ViewModel
import com.rallarel.SwingCatalyst.domain.PreferencesRepository
import com.rallarel.SwingCatalyst.domain.SwingRepository
import com.rallarel.SwingCatalyst.domain.model.Swing

class CaptureViewModel(private val mSwingRepository: SwingRepository,
                       private val mPreferencesRepository: PreferencesRepository) : ViewModel() {

    fun saveSwing(swing: Swing) {
        // Both fields are set before the repository call, so the saved swing carries them.
        swing.creator = mPreferencesRepository.user
        swing.creatorUserId = mPreferencesRepository.user.userId
        mSwingRepository.saveSwing(swing)
    }
}
