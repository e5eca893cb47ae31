package com.rallarel.SwingCatalyst.details

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.rallarel.SwingCatalyst.AppTest
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.data.di.BASE_URL_SETTING
import com.rallarel.SwingCatalyst.domain.AssetRepository
import com.rallarel.SwingCatalyst.domain.PreferencesRepository
import com.rallarel.SwingCatalyst.domain.SwingRepository
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.domain.model.VideoClip
import com.rallarel.SwingCatalyst.presentation.screen.home.HomeActivity
import com.rallarel.SwingCatalyst.presentation.tools.ext.getDateString
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/** The seed's small swing video, which the stub backend serves for its swings and lessons. */
val SEED_SWING = File("stubs/backend/seed/swing.mp4")

/**
 * Stands between the app and the stub backend (whose answers then name this server) and holds
 * each video it passes after the first half of its bytes, until [release].
 */
class SlowMedia(private val backend: String) : AutoCloseable {
    private val gate = CountDownLatch(1)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex -> ex.use { runCatching { forward(it) } } }
        server.start()
    }

    fun release() = gate.countDown()

    /** Closes the connections it holds, as a dropped network does. */
    fun drop() = server.stop(0)

    override fun close() {
        release()
        server.stop(0)
    }

    private fun forward(ex: HttpExchange) {
        val c = URL(backend + ex.requestURI).openConnection() as HttpURLConnection
        c.requestMethod = ex.requestMethod
        listOf("Authorization", "Content-Type").forEach { h -> ex.requestHeaders.getFirst(h)?.let { c.setRequestProperty(h, it) } }
        val body = ex.requestBody.readBytes()
        if (body.isNotEmpty()) c.apply { doOutput = true }.outputStream.use { it.write(body) }
        val type = c.contentType ?: "application/json"
        var out = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        if (type.contains("json")) out = String(out).replace(backend, base).toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(c.responseCode, if (out.isEmpty()) -1 else out.size.toLong())
        if (!type.startsWith("video/")) return ex.responseBody.write(out)
        ex.responseBody.apply { write(out, 0, out.size / 2); flush() }
        gate.await()
        ex.responseBody.write(out, out.size / 2, out.size - out.size / 2)
    }
}

/** The details screens' tests: a signed-in user, the app's own repositories, and the Explorer lists. */
abstract class DetailsTestBase : AppTest() {

    var slow: SlowMedia? = null

    @After
    fun closeSlowMedia() {
        slow?.close()
    }

    /** Puts [SlowMedia] before the stub backend; call before the first request. */
    fun slowMedia(): SlowMedia = SlowMedia(backend.baseUrl()).also {
        slow = it
        System.setProperty(BASE_URL_SETTING, it.base)
    }

    val assets get() = koin<AssetRepository>()
    val swings get() = koin<SwingRepository>()

    /** The swings stored in Room, as the Swings list reads them. */
    fun roomSwings(): List<Swing> {
        var list: List<Swing>? = null
        val data = swings.getSwingList()
        val observer = Observer<List<Swing>> { list = it }
        data.observeForever(observer)
        waitFor("the stored swings") { list != null }
        data.removeObserver(observer)
        return list!!
    }

    /** A swing saved to Room as Capture saves it, its video a copy of the seed's swing. */
    fun localSwing(title: String, hand: String = "Right"): Swing {
        val file = assets.getTempFile()
        SEED_SWING.copyTo(file, overwrite = true)
        val user = koin<PreferencesRepository>().user
        swings.saveSwing(Swing(title = title, comment = "", hand = hand, clubType = "Driver", clubTypeCode = 1,
            recordedDateTime = getDateString(Date()), creator = user, creatorUserId = user.userId,
            videoClip = VideoClip(cameraPositionName = "Down The Line", tempUri = file.path)))
        lateinit var saved: Swing
        waitFor("the saved swing") { roomSwings().firstOrNull { it.title == title }?.also { saved = it } != null }
        return saved
    }

    fun serverSwing(title: String): Swing = swings.getServerSwingList(0).await().data!!.data.first { it.title == title }

    lateinit var home: HomeActivity

    /** The row titled [title] that the Explorer page [page] shows, if any. */
    fun explorerRow(page: Class<out Fragment>, title: String): View? {
        val list = home.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .firstOrNull { page.isInstance(it) }?.view?.findViewById<RecyclerView>(R.id.rv_swings) ?: return null
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.tv_itemName)?.text == title }
    }

    /** Opens Home and taps the row titled [title] in the Explorer page [page]; gives the screen it opens. */
    fun openFromExplorer(page: Class<out Fragment>, title: String): Activity {
        home = launch(HomeActivity::class.java)
        shadowOf(app).clearNextStartedActivities() // Capture, which Home opens on a fresh start
        waitFor("$title in the list") { explorerRow(page, title) != null }
        explorerRow(page, title)!!.performClick()
        return launchNext()
    }

    /** The next activity the app asked for that matches [what]. */
    fun nextStarted(what: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        waitFor("an activity start") { found = shadowOf(app).nextStartedActivity?.takeIf(what); found != null }
        return found!!
    }

    /** Taps a button of the dialog shown last. */
    fun dialogButton(which: Int = DialogInterface.BUTTON_POSITIVE) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    }

    /** The kB label the details screens show for [loaded] of [size] bytes. */
    fun bytesLabel(loaded: Long, size: Long) = String.format("%.2fkB / %.2fkB", loaded / 1024.0, size / 1024.0)
}
