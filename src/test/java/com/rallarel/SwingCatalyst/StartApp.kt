package com.rallarel.SwingCatalyst

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.rallarel.SwingCatalyst.presentation.screen.splash.SplashActivity
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowInstrumentation
import java.io.File

/**
 * The README's start command (not part of the test run): starts the stub backend, then the app under
 * Robolectric from SplashActivity, follows each activity the app starts, and prints every screen with
 * its texts, saving a screenshot of each in target/screens. With -Dstart.email / -Dstart.password the
 * app starts with that user's stored token, as after an earlier sign-in.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun start() {
        System.getProperty("start.email")?.let { signIn(it, System.getProperty("start.password", "")) }
        var screen: Activity = launch(SplashActivity::class.java)
        settle(1500)
        show(screen, 1)
        for (step in 2..6) {
            screen = try { launchNext() } catch (noMoreScreens: AssertionError) { break }
            settle(1500)
            show(screen, step)
        }
    }

    private fun show(activity: Activity, step: Int) {
        val root = activity.window.decorView
        println("== Screen $step: ${activity.javaClass.simpleName}")
        texts(root).forEach { println("   $it") }
        runCatching {
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screens/$step-${activity.javaClass.simpleName}.png").apply { parentFile!!.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   (screenshot: $file)")
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull((view.text?.toString() ?: "").ifBlank { view.hint?.toString()?.let { "[$it]" } }?.ifBlank { null })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
