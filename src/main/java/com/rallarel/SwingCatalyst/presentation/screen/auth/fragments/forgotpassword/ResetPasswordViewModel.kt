/*
 * Passes the reset request straight to the injected AuthRepository and returns its LiveData
 * unchanged, keeping no state of its own.
 */
package com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.forgotpassword

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.rallarel.SwingCatalyst.domain.AuthRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper

class ResetPasswordViewModel(
        private val mAuthRepository: AuthRepository
) : ViewModel() {

    fun resetPassword(email: String): LiveData<DataWrapper<Boolean>> {
        return mAuthRepository.resetPassword(email)
    }

}
