/*
 * Drives AuthActivity's sign-in screens end to end against the stub backend, with no stored token
 * at the start of each test. Each test starts through openLogin, types into fields by view id, and
 * clicks, which also runs the main looper briefly. It then checks field errors, toasts, the
 * fragment in fl_root, the stored tokens and user, and what the backend recorded. The
 * facebook.account system property picks the Facebook account the app receives, and it is cleared
 * after every test.
 */
package com.rallarel.SwingCatalyst.auth

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.iid.FirebaseInstanceId
import com.rallarel.SwingCatalyst.AppTest
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.PreferencesRepository
import com.rallarel.SwingCatalyst.presentation.screen.auth.AuthActivity
import com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.forgotpassword.ResetPasswordFragment
import com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.login.LoginFragment
import com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.registration.RegistrationFragment
import com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.terms.TermsFragment
import com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.welcome.WelcomeFragment
import com.rallarel.SwingCatalyst.presentation.screen.home.HomeActivity
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.inbox.InboxFragment
import com.rallarel.SwingCatalyst.presentation.screen.splash.SplashActivity
import com.rallarel.SwingCatalyst.presentation.tools.ext.hideKeyboard
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

/** Sign-in, registration, password reset, terms and welcome, from SplashActivity with no stored token. */
class AuthTest : AppTest() {

    /**
     * Set by openLogin, and every view helper below reads from it, so each test must call
     * openLogin before using them.
     */
    private lateinit var auth: AuthActivity
    /**
     * Fetched from Koin on each access; the tests compare its authToken, refreshToken and user
     * with what a sign-in should store.
     */
    private val prefs get() = koin<PreferencesRepository>()
    /**
     * The fragment currently in the container. It changes only after a fragment transaction runs,
     * which is why tests poll it with waitFor.
     */
    private val screen get() = auth.supportFragmentManager.findFragmentById(R.id.fl_root)

    /**
     * System properties outlive the app between tests, so clearing this keeps one test's Facebook
     * account out of the next.
     */
    @After
    fun noFacebookAccount() {
        System.clearProperty("facebook.account")
    }

    /**
     * With no stored token, Splash must lead to AuthActivity showing LoginFragment; the assertion
     * fails early if start goes anywhere else.
     */
    private fun openLogin(): AuthActivity {
        launch(SplashActivity::class.java)
        auth = launchNext() as AuthActivity
        assertTrue(screen is LoginFragment)
        return auth
    }

    private fun type(id: Int, text: String) = auth.findViewById<EditText>(id).setText(text)
    /**
     * The 50 ms settle lets work posted by the click run before the next check; slower results are
     * awaited with waitFor.
     */
    private fun click(id: Int) = auth.findViewById<View>(id).performClick().also { settle(50) }
    /**
     * Null when the layout shows no error, which lets the validation test chain these with the
     * Elvis operator.
     */
    private fun error(id: Int) = auth.findViewById<TextInputLayout>(id).error?.toString()
    private fun text(id: Int) = app.getString(id)
    /**
     * Polls the latest toast, because a toast that follows a backend answer appears only once that
     * answer reaches the main looper.
     */
    private fun toastIs(text: String) = waitFor("toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Passes as long as hideKeyboard returns without throwing when given a null context.
     */
    @Test
    fun hidingTheKeyboardWithoutAContextSkipsIt() {
        // A fragment no longer attached to its activity has no context to pass.
        View(app).hideKeyboard(null)
    }

    @Test
    fun signInWithEmailShowsWelcomeRegistersTheDeviceAndOpensHome() {
        openLogin()
        type(R.id.et_email, "john@example")
        type(R.id.et_password, "password1")
        // A malformed address is caught on the form, and the email layout shows the format error.
        click(R.id.btn_login)
        assertEquals(text(R.string.error_validation_email), error(R.id.til_email))

        type(R.id.et_email, "john@example.com")
        type(R.id.et_password, "password2")
        click(R.id.btn_login)
        toastIs("The email or password is incorrect.")
        // A refused sign-in must leave no token stored.
        assertEquals("", prefs.authToken)

        type(R.id.et_password, "password1")
        // The keyboard's Done action on the password field submits the form just as the button
        // does.
        auth.findViewById<EditText>(R.id.et_password).onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor("welcome") { screen is WelcomeFragment }
        assertEquals("John Carter", auth.findViewById<TextView>(R.id.tv_userName).text.toString())
        assertTrue(prefs.authToken.isNotEmpty() && prefs.refreshToken.isNotEmpty())
        // The stored user must carry id 1, the id the sign-in answer gives this account.
        assertEquals(1L, prefs.user.userId)
        // Welcome posts the push token of this device before it opens Home.
        waitFor("device registration") { backend.devices().containsKey("robolectric-device") }
        // The backend keys devices by the Android id that AppTest sets, so this entry belongs to
        // the device of this run.
        val device = backend.devices()["robolectric-device"]!!
        assertEquals("john@example.com", device.email())
        // The registered push token must equal the one FirebaseInstanceId reports in this process.
        assertEquals(FirebaseInstanceId.getInstance().instanceId.result.token, device.firebaseToken())
        assertTrue(launchNext() is HomeActivity)
        // AuthActivity is already finishing once Home has been started.
        assertTrue(auth.isFinishing)
    }

    @Test
    fun validationRulesShowTheirMessagesAndSendNothing() {
        openLogin()
        // Submitting empty fields sets an empty-field error on both the email and password
        // layouts.
        click(R.id.btn_login)
        assertEquals(text(R.string.error_validation_email_empty), error(R.id.til_email))
        assertEquals(text(R.string.error_validation_password_empty), error(R.id.til_password))

        click(R.id.btn_create_user)
        waitFor { screen is RegistrationFragment }
        click(R.id.btn_signUp)
        assertEquals(text(R.string.error_validation_first_name_empty), error(R.id.til_firstName))
        assertEquals(text(R.string.error_validation_last_name_empty), error(R.id.til_lastName))
        assertEquals(text(R.string.error_validation_email_empty), error(R.id.til_email))
        assertEquals(text(R.string.error_validation_password_empty), error(R.id.til_password))
        // Names are 2 to 25 characters; a password is 6 to 36 with a letter, digit or underscore.
        type(R.id.et_firstName, "J")
        type(R.id.et_lastName, "L".repeat(26))
        type(R.id.et_email, "mia@example")
        // Six spaces meet the length rule but contain no letter, digit or underscore, so the
        // password is refused.
        type(R.id.et_password, "      ")
        click(R.id.btn_signUp)
        assertEquals(text(R.string.error_validation_first_name), error(R.id.til_firstName))
        assertEquals(text(R.string.error_validation_last_name), error(R.id.til_lastName))
        assertEquals(text(R.string.error_validation_email), error(R.id.til_email))
        assertEquals(text(R.string.error_validation_password), error(R.id.til_password))
        // abc12 has 5 characters, one short of the minimum of 6.
        type(R.id.et_password, "abc12")
        click(R.id.btn_signUp)
        assertEquals(text(R.string.error_validation_password), error(R.id.til_password))
        type(R.id.et_firstName, "Jo")
        type(R.id.et_lastName, "L".repeat(25))
        // Both names and the password now sit at limits of their ranges (2, 25 and 6 characters);
        // the email is left malformed and is not among the layouts checked below.
        type(R.id.et_password, "abc123")
        click(R.id.btn_signUp)
        // Null only when none of the three layouts shows an error.
        assertNull(error(R.id.til_firstName) ?: error(R.id.til_lastName) ?: error(R.id.til_password))
        // None of these submissions reached the backend, which counted no request.
        assertEquals(0, backend.requests())
    }

    @Test
    fun registerCreatesTheAccountThenWelcomeAndHome() {
        openLogin()
        click(R.id.btn_create_user)
        waitFor { screen is RegistrationFragment }
        type(R.id.et_firstName, "Mia")
        type(R.id.et_lastName, "Holm")
        type(R.id.et_email, "john@example.com")
        type(R.id.et_password, "secret1")
        click(R.id.btn_signUp)
        // The refusal for an address already in use comes back as a toast naming that email.
        toastIs("An account with the email john@example.com exists.")

        type(R.id.et_email, "mia@example.com")
        // Only the email changed; the other fields keep their valid values, so Done now registers
        // the account.
        auth.findViewById<EditText>(R.id.et_password).onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor("welcome") { screen is WelcomeFragment }
        // The confirmation toast is the latest one by the time welcome shows.
        assertEquals(text(R.string.registration_confirmation), ShadowToast.getTextOfLatestToast())
        assertEquals("Mia Holm", auth.findViewById<TextView>(R.id.tv_userName).text.toString())
        // The backend saved the new account under its email with the typed first name.
        assertEquals("Mia", backend.userByEmail("mia@example.com")["FirstName"].asString)
        assertEquals("mia@example.com", prefs.user.email)
        assertTrue(launchNext() is HomeActivity)
    }

    @Test
    fun resetPasswordChecksTheEmailThenGoesBack() {
        openLogin()
        click(R.id.tv_forgot_password)
        waitFor { screen is ResetPasswordFragment }
        // The empty email is rejected on the form before any reset is attempted.
        click(R.id.btn_resetPassword)
        assertEquals(text(R.string.error_validation_email_empty), error(R.id.til_email))
        type(R.id.et_email, "nobody@example.com")
        click(R.id.btn_resetPassword)
        toastIs("No account is registered with the email \"nobody@example.com\".")
        // An unknown address shows a toast, and the reset screen stays open.
        assertTrue(screen is ResetPasswordFragment)

        type(R.id.et_email, "john@example.com")
        click(R.id.btn_resetPassword)
        toastIs(text(R.string.reset_password_success))
        // A known address shows the success toast, and the app returns to LoginFragment on its
        // own.
        waitFor("back to login") { screen is LoginFragment }
    }

    @Test
    fun termsOpenFromRegistrationAndGoBack() {
        openLogin()
        click(R.id.btn_create_user)
        waitFor { screen is RegistrationFragment }
        click(R.id.tv_terms)
        waitFor { screen is TermsFragment }
        // The WebView must load exactly the URL held in the link_terms_of_use string.
        assertEquals(text(R.string.link_terms_of_use), shadowOf(auth.findViewById<WebView>(R.id.wv_terms)).lastLoadedUrl)
        click(R.id.iv_back)
        // Inside AuthActivity the back arrow returns to registration instead of closing the
        // activity.
        waitFor("back to registration") { screen is RegistrationFragment }
    }

    @Test
    fun facebookPrefillsRegistrationAndSignsIn() {
        openLogin()
        // With no account named, the sign-in stand-in cancels and the login screen stays.
        click(R.id.btn_facebook_login)
        settle(300)
        assertTrue(screen is LoginFragment)
        assertEquals("", prefs.authToken)

        // A comma-separated account; its email, first name and last name are the values expected
        // in the fields below.
        System.setProperty("facebook.account", "1001,fiona@example.com,Fiona,Baker")
        click(R.id.btn_create_user)
        waitFor { screen is RegistrationFragment }
        click(R.id.btn_facebookRegister)
        waitFor("prefill") { auth.findViewById<EditText>(R.id.et_email).text.toString() == "fiona@example.com" }
        assertEquals("Fiona", auth.findViewById<EditText>(R.id.et_firstName).text.toString())
        assertEquals("Baker", auth.findViewById<EditText>(R.id.et_lastName).text.toString())
        // After the prefill the Facebook register button is disabled, and nothing has been sent to
        // the backend yet.
        assertFalse(auth.findViewById<View>(R.id.btn_facebookRegister).isEnabled)
        assertEquals(0, backend.requests())

        // Back from registration must land on login, where the Facebook button now signs in with
        // the same account.
        auth.onBackPressed()
        waitFor { screen is LoginFragment }
        click(R.id.btn_facebook_login)
        waitFor("welcome") { screen is WelcomeFragment }
        assertEquals("Fiona Baker", auth.findViewById<TextView>(R.id.tv_userName).text.toString())
        // The Facebook sign-in leaves the backend user marked as linked with Facebook.
        assertTrue(backend.userByEmail("fiona@example.com")["IsLinkedWithFacebook"].asBoolean)
        assertTrue(launchNext() is HomeActivity)
    }

    @Test
    fun storedTokenIsRefreshedAndA401GoesBackToSplash() {
        signIn()
        // A token the backend never issued, replacing the valid one that signIn stored.
        val stale = "t-unknown-to-the-backend"
        prefs.authToken = stale
        launch(SplashActivity::class.java)
        launchNext() as AuthActivity
        val home = launchNext() as HomeActivity
        // Start replaced the stale token with a new one.
        assertNotEquals(stale, prefs.authToken)
        // Lets the requests of start-up finish before the token is made stale again.
        settle(1000)

        // The backend no longer knows the token: the next request (the inbox tab's) is answered 401.
        prefs.authToken = stale
        home.findViewById<View>(R.id.action_inbox).performClick()
        waitFor("the inbox") { home.supportFragmentManager.fragments.any { it is InboxFragment } }
        var splash: Intent? = null
        waitFor("Splash after the 401") {
            // Pops recorded starts until Splash's intent turns up; a match found on an earlier
            // poll is kept, because popped intents are gone.
            splash = generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.component?.className == SplashActivity::class.java.name } ?: splash
            splash != null
        }
        // Splash is started in a new task that clears the old one, so Home does not remain under
        // it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, splash!!.flags)
        // Drops any other recorded starts, so launchNext below sees only what the new Splash
        // starts.
        shadowOf(app).clearNextStartedActivities()
        launch(SplashActivity::class.java, splash!!)
        launchNext() as AuthActivity
        assertTrue(launchNext() is HomeActivity)
        assertNotEquals(stale, prefs.authToken)
    }

    @Test
    fun offlineSignInShowsTheConnectionErrorAndSendsNothing() {
        openLogin()
        // Reports the active network as a disconnected Wi-Fi connection.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.DISCONNECTED))
        type(R.id.et_email, "john@example.com")
        type(R.id.et_password, "password1")
        click(R.id.btn_login)
        toastIs(text(R.string.error_connection))
        // The sign-in stops before reaching the backend: no request is counted, the login screen
        // stays and no token is stored.
        assertEquals(0, backend.requests())
        assertTrue(screen is LoginFragment)
        assertEquals("", prefs.authToken)
    }
}
