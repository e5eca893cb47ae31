package com.rallarel.SwingCatalyst

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import backend.StubBackend
import com.rallarel.SwingCatalyst.data.api.model.response.AuthResponse
import com.rallarel.SwingCatalyst.data.di.BASE_URL_SETTING
import com.rallarel.SwingCatalyst.domain.AuthRepository
import com.rallarel.SwingCatalyst.domain.PreferencesRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * Base of the tests: the app as Robolectric starts it (SwingApp, which starts Koin), pointed at a
 * fresh stub backend for each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var backend: StubBackend
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun startBackend() {
        // Android's VM name: Retrofit then hands its answers to the main thread, as on a device.
        System.setProperty("java.vm.name", "Dalvik")
        backend = StubBackend.start(0, File("stubs/backend/seed"))
        System.setProperty(BASE_URL_SETTING, backend.baseUrl())
        // A device has an id; Robolectric's has none until it is given one.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
    }

    @After
    fun stopApp() {
        controllers.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        stopKoin()
        backend.stop()
    }

    inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    /** Runs the main looper (where network answers arrive) until the condition holds. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Runs the main looper for a while, so that answers and timers due in that time arrive. */
    fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** The first value the LiveData gives, waiting for it. */
    fun <T> LiveData<DataWrapper<T>>.await(): DataWrapper<T> {
        var result: DataWrapper<T>? = null
        val observer = Observer<DataWrapper<T>> { result = it }
        observeForever(observer)
        waitFor("a result") { result != null }
        removeObserver(observer)
        return result!!
    }

    /** Signs in through the app's repository and stores the credentials as the app does after login. */
    fun signIn(email: String = "john@example.com", password: String = "password1"): AuthResponse {
        val credentials = koin<AuthRepository>().signIn(email, password).await().data!!
        koin<PreferencesRepository>().apply {
            authToken = credentials.token!!
            refreshToken = credentials.refreshToken!!
            saveUser(credentials.user!!.toUser())
        }
        return credentials
    }

    /** Starts an activity as Android does, from its intent, and keeps it for cleanup. */
    fun <A : Activity> launch(type: Class<A>, intent: Intent = Intent(app, type)): A {
        val controller = Robolectric.buildActivity(type, intent.setClass(app, type)).setup()
        controllers += controller
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }

    /** Starts the activity that the app asked Android to start last, as Android would. */
    fun launchNext(): Activity {
        var intent: Intent? = null
        waitFor("an activity start") {
            // Requests without a component (such as permission requests) are answered by the system.
            intent = shadowOf(app).nextStartedActivity?.takeIf { it.component != null }
            intent != null
        }
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent!!.component!!.className) as Class<Activity>, intent!!)
    }
}
