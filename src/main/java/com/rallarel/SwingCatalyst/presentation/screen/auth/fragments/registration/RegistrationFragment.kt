/*
 * Registration form screen that sends its click and keyboard-done actions to a local validator.
 * The validator shows per-field errors and, only when every field passes, asks
 * RegistrationViewModel to sign up and observes the LiveData it returns. Actions that leave the
 * form (Facebook login, terms, successful sign-up) go to the host activity through
 * FragmentInteractionListener, held from onAttach until onDetach. setUserData lets the host
 * prefill name and email from Facebook data.
 */
package com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.registration

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.data.api.model.request.FacebookSignInRequest
import com.rallarel.SwingCatalyst.data.api.model.response.AuthResponse
import com.rallarel.SwingCatalyst.presentation.base.BaseFragment
import com.rallarel.SwingCatalyst.presentation.tools.ext.isEmailValid
import com.rallarel.SwingCatalyst.presentation.tools.ext.isNameValid
import com.rallarel.SwingCatalyst.presentation.tools.ext.isPasswordValid
import com.rallarel.SwingCatalyst.presentation.tools.ext.hideKeyboard
import com.rallarel.SwingCatalyst.presentation.tools.ext.onDoneActionClick
import com.rallarel.SwingCatalyst.presentation.tools.ext.showToast
import com.rallarel.SwingCatalyst.presentation.tools.utils.SObserver

import kotlinx.android.synthetic.main.fragment_registration.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class RegistrationFragment : BaseFragment() {

    /**
     * Null outside the attach/detach window; every use goes through ?. so callbacks that arrive
     * after detach do nothing.
     */
    private var mListener: FragmentInteractionListener? = null

    private val mViewModel: RegistrationViewModel by viewModel()

    /**
     * The host must implement FragmentInteractionListener; any other host fails at once with a
     * RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentInteractionListener)
            mListener = context
        else
            throw RuntimeException("context must be instance of ${RegistrationFragment::class.java.simpleName}")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_registration, container, false)
    }

    /**
     * Listeners are set here, after onCreateView, because the synthetic view properties resolve
     * against the inflated layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        iv_back.setOnClickListener { activity?.onBackPressed() }
        btn_facebookRegister.setOnClickListener { mListener?.loginViaFacebook() }
        tv_terms.setOnClickListener { mListener?.openTerms() }
        btn_signUp.setOnClickListener { validateCredentials() }
        // The keyboard done action on the password field, the last input, submits the same way as
        // the sign-up button.
        et_password.onDoneActionClick {
            validateCredentials()
        }
    }

    /**
     * Errors from a previous attempt are cleared first. Then every field is checked with no early
     * return, so all problems show at once, and for each field the empty and invalid checks
     * exclude each other. Example: a first name of "" and an email of "a" set the empty-first-name
     * and invalid-email messages, isError becomes true and signUp is skipped.
     */
    private fun validateCredentials() {
        til_firstName.error = null
        til_lastName.error = null
        til_email.error = null
        til_password.error = null
        val firstName = et_firstName.text.toString()
        val lastName = et_lastName.text.toString()
        val email = et_email.text.toString()
        val password = et_password.text.toString()

        var isError = false
        if (firstName.isEmpty()) {
            til_firstName.error = getString(R.string.error_validation_first_name_empty)
            isError = true
        }
        if (firstName.isNotEmpty() && !firstName.isNameValid()) {
            til_firstName.error = getString(R.string.error_validation_first_name)
            isError = true
        }
        if (lastName.isEmpty()) {
            til_lastName.error = getString(R.string.error_validation_last_name_empty)
            isError = true
        }
        if (lastName.isNotEmpty() && !lastName.isNameValid()) {
            til_lastName.error = getString(R.string.error_validation_last_name)
            isError = true
        }

        if (email.isEmpty()) {
            til_email.error = getString(R.string.error_validation_email_empty)
            isError = true
        }
        if (email.isNotEmpty() && !email.isEmailValid()) {
            til_email.error = getString(R.string.error_validation_email)
            isError = true
        }

        if (password.isEmpty()) {
            til_password.error = getString(R.string.error_validation_password_empty)
            isError = true
        }
        if (password.isNotEmpty() && !password.isPasswordValid()) {
            til_password.error = getString(R.string.error_validation_password)
            isError = true
        }

        if (!isError) {
            signUp(
                firstName,
                lastName,
                email,
                password
            )
        }
    }

    /**
     * Prefills the form from a FacebookSignInRequest and disables the Facebook button; the
     * password is left for the user to enter.
     */
    fun setUserData(userInfo: FacebookSignInRequest) {
        et_firstName.setText(userInfo.firstName)
        et_lastName.setText(userInfo.lastName)
        et_email.setText(userInfo.email)
        btn_facebookRegister.isEnabled = false
    }

    private fun signUp(
        firstName: String,
        lastName: String,
        email: String,
        password: String
    ) {
        // Progress is shown before the request and hidden in both SObserver callbacks, so either
        // outcome dismisses it.
        showProgress()
        mViewModel
            .signUp(
                firstName,
                lastName,
                email,
                password
            )
            .observe(this, SObserver({
                hideProgress()
                activity?.showToast(getString(R.string.registration_confirmation))
                mListener?.signUpSuccess(it)
            }, {
                hideProgress()
                handleError(it)
            }))
    }

    /**
     * The keyboard is hidden before super.onDestroyView, while the view still exists.
     */
    override fun onDestroyView() {
        view?.hideKeyboard(activity)
        super.onDestroyView()
    }

    override fun onDetach() {
        mListener = null
        super.onDetach()
    }

    /**
     * Implemented by the host activity; signUpSuccess receives the AuthResponse from a successful
     * sign-up.
     */
    interface FragmentInteractionListener {
        fun signUpSuccess(credentials: AuthResponse)
        fun loginViaFacebook()
        fun openTerms()
    }

}
