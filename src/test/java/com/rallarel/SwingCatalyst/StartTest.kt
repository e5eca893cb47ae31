/*
 * Checks where the app goes from SplashActivity against the stub backend. With no stored token it
 * reaches LoginFragment. With a stored token it passes through AuthActivity to Home, which opens
 * on Explorer with a new token stored.
 */
package com.rallarel.SwingCatalyst

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.rallarel.SwingCatalyst.domain.PreferencesRepository
import com.rallarel.SwingCatalyst.presentation.screen.auth.AuthActivity
import com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.login.LoginFragment
import com.rallarel.SwingCatalyst.presentation.screen.home.HomeActivity
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.ExplorerFragment
import com.rallarel.SwingCatalyst.presentation.screen.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The app's start, from SplashActivity. */
class StartTest : AppTest() {

    @Test
    fun withoutATokenTheLoginScreenShows() {
        launch(SplashActivity::class.java)
        val auth = launchNext() as AuthActivity
        assertTrue(auth.supportFragmentManager.findFragmentById(R.id.fl_root) is LoginFragment)
    }

    @Test
    fun withAStoredTokenItIsRefreshedAndHomeShowsExplorer() {
        // signIn stores a token as after an earlier login, and the test keeps it to show that
        // start replaced it.
        val oldToken = signIn().token
        launch(SplashActivity::class.java)
        // Splash hands over to AuthActivity even when a token is stored, and Home is the activity
        // started after it.
        launchNext() as AuthActivity
        val home = launchNext() as HomeActivity
        assertNotEquals(oldToken, koin<PreferencesRepository>().authToken)
        assertEquals(R.id.action_explorer, home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
        assertTrue(home.supportFragmentManager.fragments.any { it is ExplorerFragment && it.isVisible })
    }
}
