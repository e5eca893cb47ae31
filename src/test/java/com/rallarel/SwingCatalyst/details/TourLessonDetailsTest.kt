/*
 * Opens tour and lesson details from their Explorer pages against the stub backend and follows
 * downloads through the slow media source. The tour test holds the download at half, pauses the
 * screen to stop it and remove the partial file, then lets a second try finish and play as a tour.
 * The lesson test covers the fields shown, both share choices before any download, and a refused
 * storage permission, which closes the screen. aDroppedDownloadIsOfferedAgain cuts the stream
 * partway and is shared by the last two tests, one for each page.
 */
package com.rallarel.SwingCatalyst.details

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.test.platform.app.InstrumentationRegistry
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.presentation.screen.details.lesson.LessonDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.lessons.LessonsFragment
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.tours.ToursFragment
import com.rallarel.SwingCatalyst.presentation.screen.playback.PlaybackActivity
import com.rallarel.SwingCatalyst.presentation.screen.search.SearchActivity
import com.rallarel.SwingCatalyst.presentation.tools.ext.getDate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Tour and lesson details, opened from their Explorer pages. */
class TourLessonDetailsTest : DetailsTestBase() {

    @Test
    fun tourDetailsShowTheSwingDownloadItAndPlayItAsATour() {
        val media = slowMedia()
        signIn()
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val tour = openFromExplorer(ToursFragment::class.java, "Tour swing 1")
        val shown = listOf(R.id.tvName, R.id.tvHand, R.id.tvClub, R.id.tvAngle, R.id.tvFrameRate)
        // The frame rate is shown as a decimal, "30.0", not "30".
        assertEquals(listOf("Tour swing 1", "Right", "Driver", "Down The Line", "30.0"), shown.map { tour.findViewById<TextView>(it).text.toString() })
        val prompt = tour.findViewById<View>(R.id.clDownloadMessage)
        val file = assets.getSwingVideoFile(tour.intent.getSerializableExtra("swing") as Swing)
        // The tour video is read from the stub backend's seed folder, relative to the working
        // directory, to get the expected size and bytes.
        val video = File("stubs/backend/seed/tour.mp4").readBytes()
        val size = video.size.toLong()
        prompt.performClick()
        // Waits for the label to read half the tour video's size against its full size.
        waitFor("half the bytes") { tour.findViewById<TextView>(R.id.tvStatusBytes).text == bytesLabel(size / 2, size) }
        assertEquals(size / 2, file.length())
        // Leaving the screen stops the download and removes the partial file.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tour)
        // The cancel happens asynchronously, so the returned prompt and the removed file are both
        // awaited.
        waitFor("the cancel") { prompt.visibility == View.VISIBLE && !file.exists() }

        media.release()
        prompt.performClick()
        // The status row disappears and the file reaches full size before the bytes are compared.
        waitFor("the download") { tour.findViewById<View>(R.id.llDownloadStatus).visibility == View.GONE && file.length() == size }
        assertArrayEquals(video, file.readBytes())
        assertEquals(View.GONE, prompt.visibility)
        tour.findViewById<View>(R.id.ivPlaybackIcon).performClick()
        val play = nextStarted { it.component?.className == PlaybackActivity::class.java.name }
        // Both the tour flag and the local file path reach the playback screen.
        assertTrue(play.getBooleanExtra("is_tour", false))
        assertEquals(file.path, (play.getSerializableExtra("uri") as Swing).videoClip!!.tempUri)
    }

    @Test
    fun lessonDetailsShowTheLessonOfferSharingAndCloseWhenStorageIsDenied() {
        signIn()
        val lesson = openFromExplorer(LessonsFragment::class.java, "Lesson 1") as LessonDetailsActivity
        val swing = lesson.intent.getSerializableExtra("swing") as Swing
        val text = { id: Int -> lesson.findViewById<TextView>(id).text.toString() }
        // The date is formatted with the app's own getDate, so this check follows whatever format
        // getDate produces.
        assertEquals(listOf("Lesson 1", getDate(swing.recordedDateTime!!), "John Carter", "Grip and posture"),
            listOf(R.id.tvTitle, R.id.tvDate, R.id.tvUserName, R.id.tvComment).map(text))
        // The location comes from the signed-in user and arrives after the screen opens, so it is
        // awaited.
        waitFor("the signed-in user's city") { text(R.id.tvLocation) == "Oslo" }

        lesson.findViewById<View>(R.id.ll_containerShare).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_share_via_catalyst).performClick()
        // Sharing through the app sends the lesson to the search screen as its "swing" extra.
        assertEquals("Lesson 1", ((launchNext() as SearchActivity).intent.getSerializableExtra("swing") as Swing).title)
        // Shared natively before the download: no copy can be made, so the progress closes and says why.
        lesson.findViewById<View>(R.id.ll_containerShare).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_share_native).performClick()
        val preparing = ShadowDialog.getLatestDialog()
        waitFor("the failed copy") { !preparing.isShowing }
        assertNotNull(ShadowToast.getTextOfLatestToast())

        // The storage permission is refused: a message, and the screen closes without a download.
        lesson.findViewById<View>(R.id.clDownloadMessage).performClick()
        // Robolectric shows no permission prompt, so the refusal is handed straight to the
        // callback.
        lesson.onRequestPermissionsResult(101, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.error_storage_permissions), ShadowToast.getTextOfLatestToast())
        assertTrue(lesson.isFinishing)
        // No video file was created for the lesson.
        assertFalse(assets.getSwingVideoFile(swing).exists())

        // A lesson without a creator opens too.
        val alone = launch(LessonDetailsActivity::class.java, Intent().putExtra("swing", swing.copy(creator = null)))
        // Opening succeeds and the title still shows with creator set to null.
        assertEquals("Lesson 1", alone.findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    /** The video stops halfway, as when the network drops: the download prompt is back, and no file. */
    private fun aDroppedDownloadIsOfferedAgain(page: Class<out Fragment>, title: String) {
        val media = slowMedia()
        signIn()
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val screen = openFromExplorer(page, title)
        val file = assets.getSwingVideoFile(screen.intent.getSerializableExtra("swing") as Swing)
        val prompt = screen.findViewById<View>(R.id.clDownloadMessage)
        prompt.performClick()
        // Some bytes reach the file before the cut, so its removal afterwards is a real check.
        waitFor("the first bytes") { file.length() > 0 }
        // Ends the stream partway, the way a failing network would.
        media.drop()
        // The hidden status row marks the end of the failed download, after which the prompt and
        // the file are checked.
        waitFor("the failed download") { screen.findViewById<View>(R.id.llDownloadStatus).visibility == View.GONE }
        assertEquals(View.VISIBLE, prompt.visibility)
        assertFalse(file.exists())
    }

    @Test
    fun aTourDownloadThatFailsIsOfferedAgain() = aDroppedDownloadIsOfferedAgain(ToursFragment::class.java, "Tour swing 1")

    @Test
    fun aLessonDownloadThatFailsIsOfferedAgain() = aDroppedDownloadIsOfferedAgain(LessonsFragment::class.java, "Lesson 1")
}
