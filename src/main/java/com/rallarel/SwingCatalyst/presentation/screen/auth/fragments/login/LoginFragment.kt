/*
 * Validates an email and password form, then signs in through LoginViewModel and passes the
 * resulting AuthResponse to the host activity. The host must implement
 * FragmentInteractionListener, which is bound in onAttach and cleared in onDetach. Every
 * navigation request also goes to the host through this listener. The Facebook button only asks
 * the host to start that flow. The host then hands the resulting request back through
 * signInViaFacebook, which uses the same progress and error handling as the password sign-in.
 */
package com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.data.api.model.request.FacebookSignInRequest
import com.rallarel.SwingCatalyst.data.api.model.response.AuthResponse
import com.rallarel.SwingCatalyst.presentation.base.BaseFragment
import com.rallarel.SwingCatalyst.presentation.tools.ext.hideKeyboard
import com.rallarel.SwingCatalyst.presentation.tools.ext.isEmailValid
import com.rallarel.SwingCatalyst.presentation.tools.ext.onDoneActionClick
import com.rallarel.SwingCatalyst.presentation.tools.utils.SObserver
import kotlinx.android.synthetic.main.fragment_login.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class LoginFragment : BaseFragment() {

    /**
     * Non-null only between onAttach and onDetach; every call uses ?. so a click outside that
     * window does nothing.
     */
    private var mListener: FragmentInteractionListener? = null

    private val mViewModel: LoginViewModel by viewModel()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            // Attaching to a host that does not implement the listener fails immediately instead
            // of leaving the buttons silently inert.
            throw RuntimeException("context must be instance of ${LoginFragment::class.java.simpleName}")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        btn_login.setOnClickListener {
            validateCredentials()
        }

        // The keyboard's done action on the password field runs the same validation as the login
        // button.
        et_password.onDoneActionClick {
            validateCredentials()
        }

        btn_facebook_login.setOnClickListener {
            mListener?.loginViaFacebook()
        }

        tv_forgot_password.setOnClickListener {
            mListener?.openForgotPassword()
        }

        btn_create_user.setOnClickListener {
            mListener?.openSignUp()
        }
    }

    private fun validateCredentials() {
        til_email.error = null
        til_password.error = null
        val email = et_email.text.toString()
        val password = et_password.text.toString()
        // Every check runs, so both fields can show errors at once; for example, an empty email
        // and an empty password set both messages, and signIn is not called.
        var isFormValid = true
        if (email.isEmpty()) {
            til_email.error = getString(R.string.error_validation_email_empty)
            isFormValid = false
        }
        if (email.isNotEmpty() && !email.isEmailValid()) {
            til_email.error = getString(R.string.error_validation_email)
            isFormValid = false
        }
        if (password.isEmpty()) {
            til_password.error = getString(R.string.error_validation_password_empty)
            isFormValid = false
        }
        if (isFormValid) {
            signIn(email = email, password = password)
        }
    }


    private fun signIn(email: String,password: String) {
        showProgress()
        // Both callbacks hide the progress indicator, so it is dismissed whether the sign-in
        // succeeds or fails.
        mViewModel.signIn(email, password).observe(this, SObserver(
                onSuccess = { credentials ->
                    hideProgress()
                    mListener?.loginSuccess(credentials = credentials)
                },
                onError = { error ->
                    hideProgress()
                    handleError(error = error)
                }
        ))
    }

    /**
     * Public entry for the host once it holds a Facebook request, because the button only
     * delegates to loginViaFacebook.
     */
    fun signInViaFacebook(request: FacebookSignInRequest) {
        showProgress()
        mViewModel.facebookSignIn(request).observe(this, SObserver(
                onSuccess = { credentials ->
                    hideProgress()
                    mListener?.loginSuccess(credentials = credentials)
                },
                onError = { error ->
                    hideProgress()
                    handleError(error = error)
                }
        ))
    }

    override fun onDestroyView() {
        // Hides the keyboard before super while the view is still available.
        view?.hideKeyboard(activity)
        super.onDestroyView()
    }

    override fun onDetach() {
        // Drops the activity reference so the detached fragment does not keep its host alive.
        mListener = null
        super.onDetach()
    }

    /*
    *
    * Fragment Interaction Listener
    *
    * */

    interface FragmentInteractionListener {
        /**
         * Receives the credentials from both the password sign-in and the Facebook sign-in.
         */
        fun loginSuccess(credentials: AuthResponse)
        fun loginViaFacebook()
        fun openForgotPassword()
        fun openSignUp()
    }

}
