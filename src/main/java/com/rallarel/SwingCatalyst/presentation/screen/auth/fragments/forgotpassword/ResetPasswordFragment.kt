/*
 * Shows an email form that, once the address passes local checks, asks the view model to reset the
 * password and reports the outcome in a toast. A progress indicator is shown before the request
 * and hidden when the returned LiveData emits. On success the screen leaves by reusing the back
 * arrow's own click handler.
 */
package com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.forgotpassword

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.presentation.base.BaseFragment
import com.rallarel.SwingCatalyst.presentation.tools.ext.hideKeyboard
import com.rallarel.SwingCatalyst.presentation.tools.ext.isEmailValid
import com.rallarel.SwingCatalyst.presentation.tools.ext.showToast
import kotlinx.android.synthetic.main.fragment_reset_password.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class ResetPasswordFragment: BaseFragment() {

    private val mViewModel: ResetPasswordViewModel by viewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reset_password, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        iv_back.setOnClickListener {
            activity?.onBackPressed()
        }
        btn_resetPassword.setOnClickListener {
            validateCredentials()
        }
    }

    private fun validateCredentials() {
        // Clears the previous error first, so a message from an earlier attempt does not stay
        // after the input is corrected.
        til_email.error = null
        val email = et_email.text.toString()
        var isFormValid = true
        if (email.isEmpty()) {
            til_email.error = getString(R.string.error_validation_email_empty)
            isFormValid = false
        }
        // The isNotEmpty guard means an empty field gets only the "empty" message and never has it
        // replaced by the format message.
        if (email.isNotEmpty() && !email.isEmailValid()) {
            til_email.error = getString(R.string.error_validation_email)
            isFormValid = false
        }
        if (isFormValid) {
            resetPassword(email)
        }
    }

    private fun resetPassword(email: String) {
        showProgress()
        mViewModel.resetPassword(email).observe(this, Observer { resetPasswordResult ->
            hideProgress()
            // Only an explicit true counts as success, so a null or false data both fall to the
            // error branch. If the error or its message is null, the generic server string is
            // shown instead.
            if (resetPasswordResult.data == true) {
                activity?.showToast(getString(R.string.reset_password_success))
                // Triggers the back arrow's listener, so leaving after success goes through the
                // activity's onBackPressed just like a manual tap.
                iv_back.performClick()
            } else {
                activity?.showToast(resetPasswordResult.error?.message ?: getString(R.string.error_server))
            }
        })
    }

    override fun onDestroyView() {
        // Runs before super while the view still exists, so the keyboard opened for the email
        // field is dismissed.
        view?.hideKeyboard(activity)
        super.onDestroyView()
    }

}
