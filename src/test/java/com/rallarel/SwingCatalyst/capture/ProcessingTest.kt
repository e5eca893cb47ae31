/*
 * Each test drives the Capture flow end to end. It records a real or empty video with the base
 * class helpers, waits for the trim screen to load it, presses save, and then waits until the
 * screen shows either the success fragment or the camera fragment. It then checks the saved swing
 * from the repository, the trimmed file through ffprobe, and the screens and toasts that follow.
 * Both the success path and the failure path end on one of those two fragments, so a single wait
 * covers every outcome. The ffmpeg calls run for real, so durations and frame counts come from
 * actual decoding.
 */
package com.rallarel.SwingCatalyst.capture

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.model.Club
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.presentation.customview.SProgressBar
import com.rallarel.SwingCatalyst.presentation.customview.camera.TimeLineView
import com.rallarel.SwingCatalyst.presentation.screen.capture.CaptureActivity
import com.rallarel.SwingCatalyst.presentation.screen.capture.fragments.camera.CameraFragment
import com.rallarel.SwingCatalyst.presentation.screen.capture.fragments.trim.TrimSuccessFragment
import com.rallarel.SwingCatalyst.presentation.screen.home.HomeActivity
import com.rallarel.SwingCatalyst.presentation.screen.playback.PlaybackActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** Processing the trimmed window with ffmpeg, saving the swing, and the success screen. */
class ProcessingTest : CaptureTestBase() {

    /**
     * Waits for both fragments because a failed trim returns to the camera with a toast instead of
     * the success screen, so waiting for success alone would time out in the failure tests.
     */
    private fun saveAndProcess() {
        click(R.id.container_save)
        waitFor("the end of processing") { shown is TrimSuccessFragment || shown is CameraFragment }
    }

    @Test
    fun processingTrimsTheWindowSavesTheSwingAndShowsSuccess() {
        openCamera()
        click(R.id.iv_swing_position)
        click(R.id.iv_swing_position) // face on left, left hand
        click(R.id.iv_swing_club)
        // Answers the club picker that the tap started with an OK result; the club's name and code
        // later appear as the swing's clubType and clubTypeCode.
        shadowOf(capture).receiveResult(shadowOf(app).nextStartedActivity, Activity.RESULT_OK,
                Intent().putExtra("club", Club(9, "7 Iron", "ic_club_iron")))
        val recording = record(8.0)
        loadedVideo()
        val line = view<TimeLineView>(R.id.timeLineView)
        line.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // Moving far past the line's width pins the 5 s window at the end of the 8 s video, so it
        // runs from 3 s to 8 s. At the 30 fps that makeVideo encodes, that gives the 5.0 s and 150
        // frames checked below.
        line.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, line.width * 2f, 10f, 0)) // 3 s to 8 s
        var bar: SProgressBar? = null
        // Registered before saving so the processing screen's bar is caught when its view is
        // created, because that screen is already gone once the wait returns; false leaves out
        // child fragments.
        capture.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, state: Bundle?) {
                v.findViewById<SProgressBar>(R.id.pbProgress)?.let { bar = it }
            }
        }, false)
        saveAndProcess()
        // The processing screen's progress bar stops sliding once that screen is gone.
        val position = bar!!.pos
        idle(100)
        assertEquals(position, bar!!.pos)

        val success = shown as TrimSuccessFragment
        val swing = savedSwings().single()
        val trimmed = File(swing.videoClip!!.tempUri!!)
        assertEquals(trimmed.path, success.requireArguments().getString("uri"))
        assertEquals(userDir, trimmed.parentFile)
        // A successful trim removes the raw recording and keeps only the trimmed copy in the
        // user's folder.
        assertFalse(recording.exists())
        val (seconds, frames) = probe(trimmed)
        assertEquals(5.0, seconds, 0.05)
        assertEquals(150, frames)

        assertEquals("My swing", swing.title)
        assertEquals("7 Iron", swing.clubType)
        assertEquals(9, swing.clubTypeCode)
        assertEquals("Left", swing.hand)
        assertEquals("Face On Left", swing.videoClip!!.cameraPositionName)
        assertEquals(1L, swing.creatorUserId)
        // Only the date prefix is compared, since the exact time of saving is not known to the
        // test.
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        assertTrue(swing.recordedDateTime!!.startsWith(today) && swing.lastModifiedDateTime!!.startsWith(today))
    }

    @Test
    fun aWindowOf3sOrLessPassesThroughAndAFailedTrimIsReported() {
        openCamera()
        val recording = record(2.5)
        // A 2.5 s recording fits inside a window, so the time line and footer are hidden and the
        // file is saved as it is. The equal path and bytes below check that nothing was rewritten.
        assertEquals(2500, loadedVideo().duration)
        assertEquals(View.GONE, view<View>(R.id.timeLineView).visibility)
        assertEquals(View.GONE, view<View>(R.id.container_footer).visibility)
        val bytes = recording.readBytes()
        saveAndProcess()
        assertTrue(shown is TrimSuccessFragment)
        assertEquals(recording.path, savedSwings().single().videoClip!!.tempUri)
        assertArrayEquals(bytes, recording.readBytes())

        click(R.id.btn_captureAnotherSwing)
        assertTrue(shown is CameraFragment)
        // Hands the same activity back so the new camera fragment's preview gets a surface again.
        openCamera(capture)
        // The recorder's file stays empty: ffmpeg cannot trim it, and the recording is kept.
        val unreadable = startRecording()
        // The player is told 8 s, so the trim screen still loads even though the file has no
        // readable video.
        finishRecording(unreadable, 8.0, real = false)
        loadedVideo()
        saveAndProcess()
        assertEquals(app.getString(R.string.error_trim), ShadowToast.getTextOfLatestToast())
        assertTrue(shown is CameraFragment)
        // Still one swing, so the failed trim saved nothing.
        assertEquals(1, savedSwings().size)
        assertTrue(unreadable.exists())
    }

    @Test
    fun aTrimThatCannotStartBecauseFfmpegIsBusyIsReported() {
        openCamera()
        val recording = record(8.0)
        loadedVideo()
        // Another ffmpeg command is still running (a conversion, say).
        FFmpeg.getInstance(app).execute(arrayOf("-re", "-f", "lavfi", "-i", "anullsrc", "-t", "30", "-f", "null", "-"),
                ExecuteBinaryResponseHandler())
        try {
            saveAndProcess()
        } finally {
            // Killed in finally so a running ffmpeg cannot outlive a failed wait and block later
            // tests.
            FFmpeg.getInstance(app).killRunningProcesses()
        }
        assertEquals(app.getString(R.string.error_trim), ShadowToast.getTextOfLatestToast())
        assertTrue(shown is CameraFragment)
        assertTrue(recording.exists())
    }

    @Test
    fun aWindowCutShortAtTheEndOfALongVideoIsStillTrimmed() {
        openCamera()
        val recording = record(8.0)
        loadedVideo()
        // Starts processing directly, without the time line, using a start of 5500 ms and an end
        // of 8000 ms on the 8 s recording.
        capture.startProcessingVideo(320, 240, 5500, 8000, recording.path) // 2.5 s left after the start
        waitFor("the end of processing") { shown is TrimSuccessFragment || shown is CameraFragment }
        val trimmed = File(savedSwings().single().videoClip!!.tempUri!!)
        assertFalse(recording.exists())
        assertTrue(probe(trimmed).first < 3.0)
    }

    @Test
    fun aSwingTrimmedAfterTheScreenIsRecreatedIsSaved() {
        openCamera()
        click(R.id.iv_swing_hand) // left hand
        record(8.0)
        loadedVideo()
        val old = capture
        old.recreate() // as on a rotation
        idle()
        // recreate builds a new activity instance; Robolectric's shadow keeps its
        // ActivityController in the "controller" field, whose get() returns that new instance.
        capture = ReflectionHelpers.getField<ActivityController<CaptureActivity>>(shadowOf(old), "controller").get()
        assertTrue(capture !== old)
        loadedVideo()
        saveAndProcess()
        assertTrue(shown is TrimSuccessFragment)
        // The hand chosen before recreation must survive it and reach the saved swing.
        assertEquals("Left", savedSwings().single().hand)
    }

    @Test
    fun successScreenOpensTheSwingAndGoesToExplorerWhereItIsListed() {
        val home = launch(HomeActivity::class.java)
        // Home starts Capture on a fresh start, and that started activity is taken up as the one
        // under test.
        openCamera(launchNext() as CaptureActivity)
        record(2.5)
        loadedVideo()
        saveAndProcess()

        click(R.id.btn_viewSwing)
        val playback = shadowOf(app).nextStartedActivity
        assertEquals(PlaybackActivity::class.java.name, playback.component!!.className)
        // The playback screen gets the whole swing as a serializable extra under the key "uri".
        val swing = playback.getSerializableExtra("uri") as Swing
        assertEquals(savedSwings().single().videoClip!!.tempUri, swing.videoClip!!.tempUri)

        click(R.id.tvGoToExplorer)
        assertTrue(capture.isFinishing)
        val swings = home.findViewById<RecyclerView>(R.id.rv_swings)
        // Each poll idles the main looper for 20 ms so the Swings list can load and bind its rows
        // before its texts are read again.
        waitFor("the new swing in Swings") { idle(20); "My swing" in texts(swings) }
    }

    /**
     * Collects the text of every TextView under the view, depth first; any other kind of view adds
     * nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
