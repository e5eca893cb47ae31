/*
 * Exercises the profile screen end to end against the stub backend: each test signs in, reaches
 * Profile through Home's bottom navigation, changes the form and checks both the fields and the
 * user record the backend holds. The openProfile helper first stores a local user that differs
 * from the server copy, so a test can tell when the server copy has replaced it. The small view
 * helpers all read and write through the profile field, so they work only after openProfile has
 * set it. The shared system property and default locale are reset after each test.
 */
package com.rallarel.SwingCatalyst.profile

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject
import com.rallarel.SwingCatalyst.AppTest
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.PreferencesRepository
import com.rallarel.SwingCatalyst.domain.model.User
import com.rallarel.SwingCatalyst.presentation.screen.auth.AuthActivity
import com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.login.LoginFragment
import com.rallarel.SwingCatalyst.presentation.screen.home.HomeActivity
import com.rallarel.SwingCatalyst.presentation.screen.profile.ProfileActivity
import com.rallarel.SwingCatalyst.presentation.screen.splash.SplashActivity
import com.rallarel.SwingCatalyst.presentation.screen.terms.TermsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL
import java.util.Locale

/** The profile of a signed-in user, opened from Home, against the stub backend. */
class ProfileTest : AppTest() {

    private lateinit var profile: ProfileActivity
    /**
     * A getter, so each access resolves the repository from Koin again.
     */
    private val prefs get() = koin<PreferencesRepository>()
    /**
     * A getter, so each read fetches the backend's current record; the waitFor polls below rely on
     * this to see a save arrive.
     */
    private val john: JsonObject get() = backend.userByEmail("john@example.com")

    /**
     * Tests set the facebook.account property and switch the default locale; both are put back so
     * later tests start from the same state.
     */
    @After
    fun restore() {
        System.clearProperty("facebook.account")
        Locale.setDefault(Locale.US)
    }

    /**
     * Signs in, opens Home, presses Profile in the bottom navigation and waits for the server copy
     * of the user (the stored copy's first name, and what [stored] sets, differ from it).
     */
    private fun openProfile(stored: User.() -> Unit = {}): ProfileActivity {
        signIn()
        // The stored first name differs from the server's "John", so the wait below ends only once
        // the server copy has been loaded into the form.
        prefs.saveUser(prefs.user.apply { firstName = "Stored"; stored() })
        val home = launch(HomeActivity::class.java)
        // Drops the activities Home started on launch, so launchNext returns the screen the
        // Profile tab opens.
        shadowOf(app).clearNextStartedActivities()
        home.findViewById<View>(R.id.action_profile).performClick()
        profile = launchNext() as ProfileActivity
        waitFor("the server copy") { text(R.id.etUserName) == "John" }
        return profile
    }

    private fun text(id: Int) = profile.findViewById<EditText>(id).text.toString()
    private fun type(id: Int, text: String) = profile.findViewById<EditText>(id).setText(text)
    /**
     * The short settle lets work the click posted run before the test reads the form.
     */
    private fun click(id: Int) = profile.findViewById<View>(id).performClick().also { settle(50) }
    private fun checked(id: Int) = profile.findViewById<RadioButton>(id).isChecked
    /**
     * The save action is visible only while the form holds unsaved changes.
     */
    private val saveShown get() = profile.findViewById<View>(R.id.tvSaveChanges).visibility == View.VISIBLE

    @Test
    fun opensFromHomeWithTheServerCopyOfTheUser() {
        // The stored copy is in feet and pounds: the server's units replace them, unconverted.
        openProfile { lengthUnit = User.UNIT_HEIGHT_FT; weightUnit = User.UNIT_WEIGHT_LBS }
        // The server copy also overwrites the stored user, so the first name is "John" again.
        assertEquals("John", prefs.user.firstName)
        assertEquals("Carter", text(R.id.etUserSecondName))
        assertEquals("john@example.com", text(R.id.etEmail))
        assertEquals("04/12/1985", text(R.id.etBirthDate))
        assertEquals("12", text(R.id.etHandicap))
        assertEquals("182.0", text(R.id.etHeight))
        assertEquals("80.0", text(R.id.etWeight))
        assertEquals("Oslo", text(R.id.etHometown))
        assertTrue(checked(R.id.rbRight) && checked(R.id.rbMale) && checked(R.id.rbHeightCM) && checked(R.id.rbWeightKG))
        assertEquals(app.getString(R.string.profile_connect), profile.findViewById<Button>(R.id.btnFacebookLogin).text)
        assertTrue(!saveShown)
    }

    @Test
    fun editAndSaveStoresTheProfileWithItsCodes() {
        openProfile()
        type(R.id.etHometown, "Bergen")
        assertTrue(saveShown)
        // Tapping the birth date field opens a DatePickerDialog; its month is zero-based, so 5
        // below is June and the field shows 06/15/1990.
        click(R.id.etBirthDate)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(1990, 5, 15)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        settle(50)
        assertEquals("06/15/1990", text(R.id.etBirthDate))
        click(R.id.rbLeft)
        click(R.id.rbFemale)
        click(R.id.tvSaveChanges)
        // Polls the backend until the save has landed; left-handed is saved as 1 and female as 2.
        waitFor("the saved profile") { john["Handedness"].asInt == 1 }
        assertEquals(2, john["Gender"].asInt)
        assertTrue(john["BirthDate"].asString.startsWith("1990-06-15"))
        assertEquals("Bergen", john["Addresses"].asJsonArray[0].asJsonObject["CityTownLocality"].asString)
        // Units were left at cm and kg, which are saved as 101 and 204.
        assertEquals(101, john["LengthUnit"].asInt)
        assertEquals(204, john["WeightUnit"].asInt)
        // After saving, the screen reloads the user, hides the save action and stores the new
        // city.
        waitFor("the reload") { !saveShown && prefs.user.city == "Bergen" }
        assertTrue(checked(R.id.rbLeft) && checked(R.id.rbFemale))
    }

    @Test
    fun unitsConvertWithTwoDecimalsAndAreSavedWithTheirCodes() {
        // A locale that writes a decimal comma: the form still shows a dot.
        Locale.setDefault(Locale.GERMANY)
        openProfile()
        // Worked example: 182.0 cm becomes 5.97 ft, and converting back gives 181.97 rather than
        // 182 because the rounded feet value is converted, not the original.
        click(R.id.rbHeightFT)
        assertEquals("5.97", text(R.id.etHeight))
        click(R.id.rbHeightCM)
        assertEquals("181.97", text(R.id.etHeight))
        click(R.id.rbHeightFT)
        click(R.id.rbWeightLBS)
        // 80 kg becomes 176.37 lbs, which converts back to 80.00 kg.
        assertEquals("176.37", text(R.id.etWeight))
        click(R.id.rbWeightKG)
        assertEquals("80.00", text(R.id.etWeight))
        click(R.id.rbWeightLBS)
        assertTrue(saveShown)
        click(R.id.tvSaveChanges)
        // Feet and pounds are saved as 102 and 205, along with the values shown in the form.
        waitFor("the saved units") { john["LengthUnit"].asInt == 102 }
        assertEquals(5.97, john["Height"].asDouble, 0.0)
        assertEquals(205, john["WeightUnit"].asInt)
        assertEquals(176.37, john["Weight"].asDouble, 0.0)
    }

    @Test
    fun clearedNumbersConvertAndSaveAsZero() {
        openProfile()
        // An empty field converts as zero and shows 0.00.
        type(R.id.etHeight, "")
        click(R.id.rbHeightFT)
        assertEquals("0.00", text(R.id.etHeight))
        type(R.id.etWeight, "")
        click(R.id.rbWeightLBS)
        assertEquals("0.00", text(R.id.etWeight))
        type(R.id.etHeight, "")
        type(R.id.etHandicap, "")
        // Empty height and handicap fields are sent as zero.
        click(R.id.tvSaveChanges)
        waitFor("the saved profile") { john["LengthUnit"].asInt == 102 }
        assertEquals(0.0, john["Height"].asDouble, 0.0)
        assertEquals(0, john["Handicap"].asInt)
        assertEquals(0.0, john["Weight"].asDouble, 0.0)
    }

    @Test
    fun pickedAvatarIsUploadedAndSaved() {
        openProfile()
        click(R.id.ivUserAvatar)
        // The avatar click starts a chooser whose wrapped intent asks for any image.
        val chooser = shadowOf(app).nextStartedActivity
        val pick = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", pick.action to pick.type)
        // Snapshot of the backend's request log, so the cancelled pick can be shown to send
        // nothing.
        val requests = backend.requests()
        // A cancelled pick changes nothing.
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        settle(200)
        assertEquals(requests, backend.requests())
        assertTrue(!saveShown)

        val image = File("stubs/backend/seed/thumb.png")
        val uri = Uri.parse("content://media/external/images/media/7")
        // Serves the seed image to the content resolver under this URI, so the screen can read the
        // picked file.
        shadowOf(app.contentResolver).registerInputStream(uri, image.inputStream())
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(uri))
        // The save action appears once the upload has finished.
        waitFor("the upload") { saveShown }
        click(R.id.tvSaveChanges)
        waitFor("the saved avatar") { john["ProfilePictureUrl"].asString.contains("/avatars/") }
        val url = john["ProfilePictureUrl"].asString
        waitFor("the reload") { prefs.user.avatarUrl == url && !saveShown }
        // Downloading the saved URL returns exactly the uploaded bytes.
        assertTrue(URL(url).readBytes().contentEquals(image.readBytes()))
    }

    @Test
    fun facebookConnectLinksAndDisconnectUnlinks() {
        // The facebook.account property sets the account that connecting will link.
        System.setProperty("facebook.account", "2002,john.fb@example.com,John,Carter")
        openProfile()
        val button = profile.findViewById<Button>(R.id.btnFacebookLogin)
        button.performClick()
        waitFor("linked") { button.text == app.getString(R.string.profile_disconnect) }
        assertTrue(john["IsLinkedWithFacebook"].asBoolean)
        button.performClick()
        waitFor("unlinked") { button.text == app.getString(R.string.profile_connect) }
        assertTrue(!john["IsLinkedWithFacebook"].asBoolean)
    }

    @Test
    fun termsOpenInTheirOwnScreen() {
        openProfile()
        click(R.id.tvReadTerms)
        val terms = launchNext() as TermsActivity
        assertEquals(app.getString(R.string.link_terms_of_use), shadowOf(terms.findViewById<WebView>(R.id.wv_terms)).lastLoadedUrl)
        terms.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(terms.isFinishing)
    }

    @Test
    fun logoutUnregistersTheDeviceAndShowsLoginAfterwards() {
        openProfile()
        // Home registered this device's push token.
        waitFor("the device") { backend.devices().containsKey("robolectric-device") }
        // Captures the current push token so a new one can be detected after logout.
        val token = FirebaseInstanceId.getInstance().instanceId.result.token
        shadowOf(app).clearNextStartedActivities()
        click(R.id.btnLogout)
        val auth = launchNext() as AuthActivity
        assertTrue(profile.isFinishing)
        assertTrue(auth.supportFragmentManager.findFragmentById(R.id.fl_root) is LoginFragment)
        waitFor("the device unregistered") { !backend.devices().containsKey("robolectric-device") }
        // No 401 sent the app back to Splash.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("" to "", prefs.authToken to prefs.refreshToken)
        // Logout replaces the push token.
        waitFor("a new push token") { FirebaseInstanceId.getInstance().instanceId.result.token != token }

        // Splash, started with no stored tokens, again routes to the login screen.
        launch(SplashActivity::class.java)
        val again = launchNext() as AuthActivity
        assertTrue(again.supportFragmentManager.findFragmentById(R.id.fl_root) is LoginFragment)
    }
}
