/*
 * Hosts the sign-in flow in one container, swapping the login, registration, password reset, terms
 * and welcome fragments as they report back through their listener interfaces. A stored token
 * sends the user straight to the home activity. Facebook results arrive as LiveData from the view
 * model and go to whichever fragment is on screen. Activity results are passed to the view model
 * so the Facebook sign-in can complete.
 */
package com.rallarel.SwingCatalyst.presentation.screen.auth

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import org.koin.androidx.viewmodel.ext.android.viewModel
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.app.Constants
import com.rallarel.SwingCatalyst.data.api.model.response.AuthResponse
import com.rallarel.SwingCatalyst.presentation.base.BaseActivity
import com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.forgotpassword.ResetPasswordFragment
import com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.login.LoginFragment
import com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.registration.RegistrationFragment
import com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.terms.TermsFragment
import com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.welcome.WelcomeFragment
import com.rallarel.SwingCatalyst.presentation.screen.home.HomeActivity
import com.rallarel.SwingCatalyst.presentation.tools.utils.SObserver

class AuthActivity : BaseActivity(),
    LoginFragment.FragmentInteractionListener,
    RegistrationFragment.FragmentInteractionListener,
    WelcomeFragment.FragmentInteractionListener
{
    // Provided by Koin and kept across configuration changes, so its Facebook callback is released
    // in its own onCleared rather than with the activity.
    val mViewModel: AuthViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)

        prepareFacebook()

        // Any non-empty saved token skips the auth screens.
        if (mViewModel.isAuthorized()) openHomeScreen()

        // After recreation the fragment manager has already restored the previous fragment, so
        // only a fresh start gets the login screen.
        if (supportFragmentManager.findFragmentById(R.id.fl_root) == null) setupDefaultFragment()
    }

    //region Fragment helpers
    private fun setupDefaultFragment() {
        // Not put on the back stack, so pressing back on login leaves the activity.
        changeFragment(LoginFragment(), LoginFragment::class.java.simpleName)
    }

    // Replaces whatever fills fl_root; with fragmentToBackStack set, back brings the replaced
    // fragment back.
    private fun changeFragment(fragment: Fragment, tag: String, fragmentToBackStack: Boolean = false) {
        supportFragmentManager
            .beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .replace(R.id.fl_root, fragment, tag)
            .apply { if (fragmentToBackStack) addToBackStack(null) }
            .commit()
    }

    private fun openHomeScreen() {
        val intent = Intent(this, HomeActivity::class.java)
        // Message id and type are forwarded only when an id came in; the type is copied even if
        // absent, as a null extra.
        if (this.intent.hasExtra(Constants.KEY_MESSAGE_ID)) {
            intent.putExtra(Constants.KEY_MESSAGE_ID, this.intent.getStringExtra(Constants.KEY_MESSAGE_ID))
            intent.putExtra(Constants.KEY_MESSAGE_TYPE, this.intent.getStringExtra(Constants.KEY_MESSAGE_TYPE))
        }
        startActivity(intent)
        // Finishing takes the auth screen out of the task, so back from home does not land here.
        finish()
    }

    private fun openWelcomeScreen(credentials: AuthResponse, register: Boolean) {
        // Credentials are stored before the welcome screen is shown, so isAuthorized holds from
        // here on; a missing token, refresh token or user makes saveCredentials throw.
        mViewModel.saveCredentials(credentials)
        removeFragmentsBackStack()
        // A null first or last name is left out: first name "A" with a null last name gives "A ".
        val userName = "${credentials.user?.firstName.orEmpty()} ${credentials.user?.lastName.orEmpty()}"
        // A null avatar is passed to the welcome fragment as an empty string.
        val avatar = credentials.user?.avatar ?: ""
        val fragment = WelcomeFragment.newInstance(userName , avatar, register)
        changeFragment(fragment, WelcomeFragment::class.java.simpleName)
    }
    //endregion

    private fun prepareFacebook() {
        mViewModel.registerFacebookCallback().observe(this, SObserver ({
            // The fragment is looked up when the result arrives, so it goes to whatever is shown
            // then. Login signs in with it, registration takes it as user data, and any other
            // fragment ignores it. Errors go to handleError.
            val fragment = supportFragmentManager.findFragmentById(R.id.fl_root)
            (fragment as? LoginFragment)?.signInViaFacebook(it)
            (fragment as? RegistrationFragment)?.setUserData(it)
        }, this::handleError))
    }

    override fun onBackPressed() {
        // The progress indicator is hidden first, so back navigation never leaves it showing.
        hideProgress()
        super.onBackPressed()
    }

    //region FragmentInteractionListener implementation
    override fun loginSuccess(credentials: AuthResponse) {
        openWelcomeScreen(credentials, false)
    }

    override fun loginViaFacebook() {
        mViewModel.loginViaFacebook(this)
    }

    override fun signUpSuccess(credentials: AuthResponse) {
        openWelcomeScreen(credentials, true)
    }

    override fun openHome() {
        openHomeScreen()
    }

    override fun openForgotPassword() {
        // Password reset, sign-up and terms go on the back stack, so back returns to the screen
        // that opened them.
        changeFragment(ResetPasswordFragment(), ResetPasswordFragment::class.java.simpleName, true)
    }

    override fun openSignUp() {
        changeFragment(RegistrationFragment(), RegistrationFragment::class.java.simpleName, true)
    }

    override fun openTerms() {
        changeFragment(TermsFragment(), TermsFragment::class.java.simpleName, true)
    }
    //endregion

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every activity result is passed on whatever its request code, and before super.
        mViewModel.getFacebookLoginResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }
}
