package com.rallarel.SwingCatalyst.capture

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.presentation.customview.camera.TimeLineView
import com.rallarel.SwingCatalyst.presentation.screen.capture.fragments.camera.CameraFragment
import com.rallarel.SwingCatalyst.presentation.screen.capture.fragments.trim.TrimProcessingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.roundToInt

/** The trim screen, on an 8 s recording: the time line selects a 5 s window. */
class TrimTest : CaptureTestBase() {

    private fun touch(view: View, action: Int, x: Float) =
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10f, 0)).also { idle() }

    private fun drag(line: TimeLineView, from: Float, to: Float) {
        touch(line, MotionEvent.ACTION_DOWN, from)
        touch(line, MotionEvent.ACTION_MOVE, to)
        touch(line, MotionEvent.ACTION_UP, to)
    }

    @Test
    fun trimLoadsTheVideoPreviewsTheWindowAndDiscardGoesBackToTheCamera() {
        openCamera()
        val recording = record(8.0)
        val video = loadedVideo()
        assertEquals(8000, video.duration)
        assertEquals(View.VISIBLE, view<View>(R.id.timeLineView).visibility)
        assertEquals(2500, video.currentPosition) // the middle of the first window

        click(R.id.container_preview)
        assertTrue(video.isPlaying)
        assertTrue(view<ImageView>(R.id.iv_preview).shows(R.drawable.ic_pause_circle))
        idle(4900)
        assertTrue(video.isPlaying)
        idle(300)
        assertFalse(video.isPlaying) // the window's end
        assertEquals(2500, video.currentPosition)
        assertTrue(view<ImageView>(R.id.iv_preview).shows(R.drawable.ic_play_circle))

        val line = view<TimeLineView>(R.id.timeLineView)
        drag(line, 10f, line.width / 2f) // the window centres on the finger: 1.5 s to 6.5 s
        assertEquals(4000, video.currentPosition)

        // Discarded while the preview plays: the preview's polling ends with the screen.
        click(R.id.container_preview)
        click(R.id.container_discard)
        idle(100)
        assertFalse(recording.exists())
        assertTrue(shown is CameraFragment)
    }

    @Test
    fun aStartSetInsideTheWindowMovesTheWindowThere() {
        openCamera()
        record(8.0)
        val video = loadedVideo()
        val line = view<TimeLineView>(R.id.timeLineView)
        line.setStartX(2000) // in ms, inside the first window (0 to 5 s)
        touch(video, MotionEvent.ACTION_DOWN, line.width / 2f)
        assertEquals(4500, video.currentPosition)
    }

    @Test
    fun trimWindowRules() {
        openCamera()
        record(8.0)
        val video = loadedVideo()
        val line = view<TimeLineView>(R.id.timeLineView)
        val nudgeMs = (8 * 8000f / line.width).roundToInt() // a tap moves the window by 8 px

        // Taps on the video's outer fifths nudge the window, but stop 50 px short of the ends.
        drag(line, 10f, line.width / 2f)
        assertEquals(4000, video.currentPosition)
        touch(video, MotionEvent.ACTION_DOWN, line.width * 0.9f)
        assertEquals(4000 + nudgeMs, video.currentPosition)
        touch(video, MotionEvent.ACTION_DOWN, line.width * 0.1f)
        assertEquals(4000, video.currentPosition)

        // On the time line, a drag must start inside the window.
        drag(line, line.width * 0.9f, line.width * 0.95f)
        assertEquals(4000, video.currentPosition)

        // Dragged past either end, the window stops at the video's start or end; save trims it.
        drag(line, line.width / 2f, -100f)
        assertEquals(2500, video.currentPosition)
        touch(video, MotionEvent.ACTION_DOWN, line.width * 0.1f)
        assertEquals(2500, video.currentPosition)
        drag(line, 10f, line.width * 2f)
        assertEquals(5500, video.currentPosition)
        touch(video, MotionEvent.ACTION_DOWN, line.width * 0.9f)
        assertEquals(5500, video.currentPosition)
        click(R.id.container_save)
        val processing = (shown as TrimProcessingFragment).requireArguments()
        assertEquals(3000, processing.getInt("start_position"))
        assertEquals(8000, processing.getInt("end_position"))
    }
}
