/*
 * Tests playback, compare, drawing and sharing with real video files that ffmpeg writes into the
 * user's cache folder and ffprobe measures, so both tools must be on the path. Before each test
 * ShadowMediaPlayer is set up so that a data source opens with the probed duration of the matching
 * file and fails when no file matches. Gestures are sent as raw MotionEvents, and the main looper
 * is advanced on its virtual clock with idle, so positions and timings come out exact. DrawView
 * output is read by drawing into a recording Canvas that lists each figure as text with its
 * colour.
 */
package com.rallarel.SwingCatalyst.playback

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.rallarel.SwingCatalyst.AppTest
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.PreferencesRepository
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.domain.model.User
import com.rallarel.SwingCatalyst.domain.model.VideoClip
import com.rallarel.SwingCatalyst.presentation.customview.video.PlaybackVideoView
import com.rallarel.SwingCatalyst.presentation.customview.video.helperView.DrawView
import com.rallarel.SwingCatalyst.presentation.screen.details.swing.SwingDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.home.HomeActivity
import com.rallarel.SwingCatalyst.presentation.screen.playback.PlaybackActivity
import com.rallarel.SwingCatalyst.presentation.screen.search.SearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileNotFoundException
import java.time.Duration

/** Playback (PlaybackActivity, PlaybackVideoView, DrawView) with real video files. */
class PlaybackTest : AppTest() {

    /**
     * The folder is created again on each read if it is missing, so the first video written needs
     * no setup.
     */
    private val dir get() = File(app.externalCacheDir, "usr/1").apply { mkdirs() }

    @Before
    fun playFiles() {
        // FileProvider keeps the roots it found in a static cache; each test has its own cache dir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
        // As on a device: a file opens with its real duration, a missing one fails to open.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val file = dir.listFiles()!!.firstOrNull { DataSource.toDataSource(it.path) == source }
                ?: throw FileNotFoundException("no such video")
            // ffprobe prints the duration in seconds alone, for example 2.000000 for a 2 s video.
            val probe = run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.path)
            // Seconds times 1000 gives milliseconds, so a 2 s video opens as 2000 ms, the max that
            // the progress bars later show; the second argument is a preparation delay of 0.
            MediaInfo((probe.trim().toDouble() * 1000).toInt(), 0)
        }
    }

    /**
     * Runs a tool to its end and fails the test on a nonzero exit, with the tool's output as the
     * message.
     */
    private fun run(vararg command: String): String {
        // stderr is merged into stdout, and all output is read before waitFor, so the process
        // cannot stall on a full pipe.
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        assertEquals(output, 0, process.waitFor())
        return output
    }

    /** A colourful test video of [seconds] made with ffmpeg. */
    private fun video(name: String, seconds: Int = 2, codec: String = "libx264") = File(dir, name).also {
        // testsrc gives a 160x120 coloured pattern at 30 frames per second; -y overwrites an
        // existing file of the same name.
        run("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=$seconds:size=160x120:rate=30",
            "-c:v", codec, "-pix_fmt", "yuv420p", it.path)
    }

    /**
     * The video's path goes in tempUri. With the default id of 0, the share tests treat the swing
     * as unsynced.
     */
    private fun swing(file: File?, id: Long = 0, creator: User = koin<PreferencesRepository>().user) =
        Swing(swingServerId = id, title = "My swing", videoClip = VideoClip(tempUri = file?.path), creator = creator,
            recordedDateTime = "2024-06-12T17:30:00.000")

    /**
     * Returns only once the left progress bar has a max, that is, once the player has prepared and
     * reported a duration.
     */
    private fun open(swing: Swing, tour: Boolean = false): PlaybackActivity {
        val playback = launch(PlaybackActivity::class.java, Intent().putExtra("uri", swing).putExtra("is_tour", tour))
        waitFor("the video") { playback.find<ProgressBar>(R.id.progress_bar_left).max > 0 }
        return playback
    }

    private fun <V : View> android.app.Activity.find(id: Int): V = findViewById(id)
    private fun android.app.Activity.click(id: Int) = assertTrue(find<View>(id).performClick())
    private fun android.app.Activity.shown(id: Int) = find<View>(id).visibility == View.VISIBLE
    private fun android.app.Activity.video(id: Int) = find<PlaybackVideoView>(id)
    /**
     * The resource id the image's drawable was created from, as Robolectric's shadow records it.
     */
    private fun android.app.Activity.icon(id: Int) = shadowOf(find<ImageView>(id).drawable).createdFromResId

    /**
     * Builds one MotionEvent with a pointer for each point: pointer ids 0 to n-1, finger tool
     * type, and down time equal to event time.
     */
    private fun touch(view: View, action: Int, vararg points: Pair<Float, Float>) {
        val now = SystemClock.uptimeMillis()
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second; pressure = 1f; size = 1f } }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    /**
     * Down, a move to the midpoint, a move to the end, then up; the clock is not advanced in
     * between.
     */
    private fun drag(view: View, x1: Float, y1: Float, x2: Float, y2: Float) {
        touch(view, MotionEvent.ACTION_DOWN, x1 to y1)
        touch(view, MotionEvent.ACTION_MOVE, (x1 + x2) / 2 to (y1 + y2) / 2)
        touch(view, MotionEvent.ACTION_MOVE, x2 to y2)
        touch(view, MotionEvent.ACTION_UP, x2 to y2)
    }

    /** A drag sideways by [dx] px across the middle of the view. */
    private fun scrub(view: View, dx: Float) {
        val y = view.height / 2f
        touch(view, MotionEvent.ACTION_DOWN, 5f to y)
        touch(view, MotionEvent.ACTION_MOVE, 5f + dx to y)
        touch(view, MotionEvent.ACTION_UP, 5f + dx to y)
        // Lets the seek that the scrub asked for settle before the position is read.
        idle(400)
    }

    private fun tap(view: View, x: Float, y: Float) {
        touch(view, MotionEvent.ACTION_DOWN, x to y)
        touch(view, MotionEvent.ACTION_UP, x to y)
        // Past the double-tap time, so the next touch starts a gesture of its own.
        idle(400)
    }

    /** Two fingers around the view's centre, moving through these distances apart. */
    private fun pinch(view: View, vararg spans: Float) {
        val x = view.width / 2f
        val y = view.height / 2f
        // Both fingers lie on the centre line, span px apart. For example, a span of 40 around x
        // 200 puts them at 180 and 220.
        fun fingers(span: Float) = arrayOf(x - span / 2 to y, x + span / 2 to y)
        touch(view, MotionEvent.ACTION_DOWN, fingers(spans[0])[0])
        // The second finger goes down as pointer index 1, which is encoded into the action's
        // pointer index bits.
        touch(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), *fingers(spans[0]))
        spans.forEach { touch(view, MotionEvent.ACTION_MOVE, *fingers(it)) }
        touch(view, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), *fingers(spans.last()))
        touch(view, MotionEvent.ACTION_UP, fingers(spans.last())[0])
        idle(400)
    }

    /**
     * Advances the paused main looper by ms of virtual time and runs every task that falls due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The resolved colour as a hex string, in the same form that drawn writes.
     */
    private fun colour(id: Int) = Integer.toHexString(ContextCompat.getColor(app, id))

    /** What a view draws: figures (without their 15 px handles) and texts, with the figures' colours. */
    private fun drawn(view: View): List<String> {
        val shapes = mutableListOf<String>()
        fun add(what: String, paint: Paint, vararg at: Float) {
            shapes += "$what ${at.joinToString(",") { it.toInt().toString() }} ${Integer.toHexString(paint.color)}"
        }
        // The Canvas subclass over a 1x1 bitmap records calls instead of painting them;
        // coordinates are cut to whole numbers, so 120.7 shows as 120.
        view.draw(object : Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            override fun drawRect(l: Float, t: Float, r: Float, b: Float, paint: Paint) = add("rect", paint, l, t, r, b)
            override fun drawLine(x1: Float, y1: Float, x2: Float, y2: Float, paint: Paint) = add("line", paint, x1, y1, x2, y2)
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { shapes += text }
            override fun drawCircle(x: Float, y: Float, r: Float, paint: Paint) {
                if (r != 15f) add("circle", paint, x, y, r)
            }
            override fun drawPath(path: Path, paint: Paint) =
                RectF().let { path.computeBounds(it, true); add("path", paint, it.left, it.top, it.right, it.bottom) }
        })
        return shapes
    }

    @Test
    fun aDownloadedAviSwingOpensFromDetailsConvertedToMp4AndPlaysAndPauses() {
        signIn()
        // An mpeg4-coded .avi, which the app converts to mp4 before it plays.
        val avi = video("MP4_101.avi", codec = "mpeg4")
        val details = launch(SwingDetailsActivity::class.java,
            Intent().putExtra("swing", swing(avi, 101).apply { format = Swing.FORMAT_VIDEO_AVI }))
        details.click(R.id.iv_openPlayback)
        val playback = launchNext() as PlaybackActivity
        assertEquals(Color.WHITE, playback.find<ImageView>(R.id.iv_back).imageTintList!!.defaultColor)
        val progress = playback.find<ProgressBar>(R.id.progress_bar_left)
        // A max of 2000 means the converted file was found and probed as 2 s.
        waitFor("the converted video") { progress.max == 2000 }
        // The converted copy sits next to the source under the same name with an .mp4 extension.
        assertTrue(run("ffprobe", "-v", "error", "-show_entries", "format=format_name", File(dir, "MP4_101.mp4").path).contains("mp4"))

        playback.click(R.id.iv_playback)
        assertTrue(playback.video(R.id.vv_playback_left).isPlaying)
        assertEquals(R.drawable.ic_pause_circle_large, playback.icon(R.id.iv_playback))
        idle(600)
        // After 600 ms of play, the progress is checked against a loose window of 300 to 1000.
        assertTrue(progress.progress in 300..1000)
        playback.click(R.id.iv_playback)
        assertFalse(playback.video(R.id.vv_playback_left).isPlaying)
        assertEquals(R.drawable.ic_play_circle_large, playback.icon(R.id.iv_playback))
    }

    /** The Explorer row of the swing with this title, once the list shows it. */
    private fun HomeActivity.item(title: String): View {
        var item: View? = null
        waitFor(title) {
            val list = find<RecyclerView>(R.id.rv_swings)
            item = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.tv_itemName).text == title }
            item != null
        }
        return item!!
    }

    @Test
    fun onTheVideoTapsStepFiftyMsASideDragScrubsAndAPinchZoomsBetween1xAnd4x() {
        signIn()
        // Opened from the thumbnail of the downloaded server swing 101 in Explorer.
        video("MP4_101.mp4")
        val home = launch(HomeActivity::class.java)
        shadowOf(app).nextStartedActivity // Capture, which a fresh Home opens on its own
        home.item("Driver at the range").findViewById<View>(R.id.iv_itemThumb).performClick()
        val playback = launchNext() as PlaybackActivity
        waitFor("the video") { playback.find<ProgressBar>(R.id.progress_bar_left).max == 2000 }
        val video = playback.video(R.id.vv_playback_left)
        val frame = video.parent as FrameLayout
        val progress = playback.find<ProgressBar>(R.id.progress_bar_left)
        val y = frame.height / 2f

        // A quarter of the video's width is a quarter of its 2 s.
        scrub(frame, video.width / 4f)
        // 500 ms is a quarter of 2000 ms.
        assertEquals(500, video.currentPosition)
        tap(frame, frame.width * 0.75f, y)
        // A tap on the right half steps forward 50 ms, to 550; each tap on the left half steps
        // back 50 ms, so two of them give 450.
        assertEquals(550, video.currentPosition)
        tap(frame, frame.width * 0.25f, y)
        tap(frame, frame.width * 0.25f, y)
        assertEquals(450, video.currentPosition)
        assertEquals(450, progress.progress)

        // The span grows 80 times, from 40 to 3200, but the zoom stops at 4x; shrinking back then
        // stops at 1x.
        pinch(frame, 40f, 200f, 400f, 800f, 1600f, 3200f)
        assertEquals(4f, video.scaleX)
        assertEquals(4f, video.scaleY)
        pinch(frame, 3200f, 1600f, 800f, 400f, 200f, 100f)
        assertEquals(1f, video.scaleX)
        // Zooming does not move the playback position.
        assertEquals(450, video.currentPosition)
    }

    @Test
    fun drawingModeDrawsThePickedFigureInThePickedColourMovesHandlesAndDeletes() {
        signIn()
        val playback = open(swing(video("MP4_1718000000000.mp4")))
        val left = playback.find<DrawView>(R.id.draw_view_left)
        val right = playback.find<DrawView>(R.id.draw_view_right)
        // Compare is turned on first so that the right draw view is also in use.
        playback.click(R.id.iv_compare)
        playback.click(R.id.iv_draw)
        assertTrue(playback.shown(R.id.container_drawing))
        // Picks a figure type and then a colour; each picker must close after its choice.
        fun pick(type: Int, colour: Int) {
            playback.click(R.id.iv_drawingType)
            assertTrue(playback.shown(R.id.container_drawingType))
            playback.click(type)
            assertFalse(playback.shown(R.id.container_drawingType))
            playback.click(R.id.iv_drawingColor)
            playback.click(colour)
            assertFalse(playback.shown(R.id.container_drawingColor))
        }
        val blue = colour(R.color.color_draw_blue)
        pick(R.id.iv_drawingTypeRectangle, R.id.iv_drawingColorBlue)
        assertEquals(R.drawable.ic_draw_rectangle, playback.icon(R.id.iv_drawingType))
        drag(left, 20f, 30f, 120f, 130f)
        pick(R.id.iv_drawingTypeCircle, R.id.iv_drawingColorGreen)
        // A circle's radius is the drag's length: from 200,200 to 230,240 is sqrt(30² + 40²) = 50.
        drag(left, 200f, 200f, 230f, 240f)
        pick(R.id.iv_drawingTypeLine, R.id.iv_drawingColorYellow)
        drag(left, 20f, 300f, 120f, 300f)
        pick(R.id.iv_drawingTypeCurve, R.id.iv_drawingColorPurple)
        drag(left, 160f, 360f, 260f, 410f)
        pick(R.id.iv_drawingTypeAngle, R.id.iv_drawingColorBlue)
        // A new angle is straight: its vertex is at 160,250 with arms of 250 px, from -90 to 410.
        drag(right, 100f, 200f, 160f, 250f)
        assertEquals(listOf("rect 20,30,120,130 $blue", "circle 200,200,50 ${colour(R.color.color_draw_green)}",
            "line 20,300,120,300 ${colour(R.color.color_draw_yellow)}", "path 160,360,260,410 ${colour(R.color.color_draw_purple)}"),
            drawn(left))
        // containsAll rather than equality, so anything else the right view draws does not count.
        assertTrue(drawn(right).containsAll(listOf("line -90,250,160,250 $blue", "line 160,250,410,250 $blue", "180°")))

        // The rectangle's end handle is dragged; its start stays.
        drag(left, 120f, 130f, 140f, 150f)
        assertTrue("rect 20,30,140,150 $blue" in drawn(left))

        // Delete mode: touching the circle's handle removes the circle alone.
        playback.click(R.id.iv_drawingDelete)
        assertTrue(playback.shown(R.id.tv_drawingDelete))
        // A touch at 200,200 lands on the circle's centre handle.
        drag(left, 200f, 200f, 200f, 200f)
        assertEquals(3, drawn(left).filter { it.startsWith("rect") || it.startsWith("line 20") || it.startsWith("path") }.size)
        assertFalse(drawn(left).any { it.startsWith("circle") })
        // The delete-all button clears both views.
        playback.click(R.id.tv_drawingDelete)
        assertEquals(emptyList<String>(), drawn(left))
        assertEquals(emptyList<String>(), drawn(right))
    }

    @Test
    fun drawViewRulesAngleValueHandleHitAndDelete() {
        // A DrawView with no activity around it, in edit state so that touches draw.
        val view = DrawView(app).apply { setEditState(true) }
        fun lines() = drawn(view).filter { it.startsWith("line") }

        // A new angle is straight; moving its second handle above the vertex makes it 90°, up-left 135°.
        view.setType(DrawView.DrawType.ANGLE)
        // A touch without movement at 400,300 makes a straight angle with its other handles 250 px
        // to each side, at 150,300 and 650,300.
        drag(view, 400f, 300f, 400f, 300f)
        assertTrue("180°" in drawn(view))
        drag(view, 150f, 300f, 400f, 50f)
        assertTrue("90°" in drawn(view))
        drag(view, 400f, 50f, 150f, 50f)
        assertTrue("135°" in drawn(view))
        // An arm down-left and one to the right: the smaller angle between them, not the reflex one.
        drag(view, 150f, 50f, 300f, 550f)
        assertTrue("111°" in drawn(view))
        view.clearDraw()

        // A handle is hit within 50 px on each axis; 50 px away a new figure starts.
        view.setType(DrawView.DrawType.LINE)
        drag(view, 100f, 100f, 300f, 100f)
        // 349,149 is 49 px from the end handle at 300,100 on each axis, so it is a hit, and the
        // end moves to 320,200.
        drag(view, 349f, 149f, 320f, 200f)
        assertEquals(1, lines().size)
        assertTrue(lines()[0].startsWith("line 100,100,320,200 "))
        // 370,200 is exactly 50 px from the end at 320,200, so it is no hit and a second line
        // starts.
        drag(view, 370f, 200f, 500f, 200f)
        assertEquals(2, lines().size)

        // In delete mode a touch off the handles removes nothing, a touch on one removes its figure.
        view.setDeleteState(true)
        drag(view, 200f, 150f, 200f, 150f)
        view.setDeleteState(false)
        assertEquals(2, lines().size)
        view.setDeleteState(true)
        // 500,200 is the second line's end handle, so only that line goes.
        drag(view, 500f, 200f, 500f, 200f)
        view.setDeleteState(false)
        assertEquals(listOf("line 100,100,320,200"), lines().map { it.substringBeforeLast(" ") })
    }

    @Test
    fun figuresFollowTheVideosWidthAndZoom() {
        val view = DrawView(app).apply { setEditState(true) }
        fun figures() = drawn(view).map { it.substringBeforeLast(" ") }
        view.onWidthChange(1000, 1f, 0f, 0f)

        // A curve, then the video twice as wide: the curve doubles once.
        view.setType(DrawView.DrawType.CURVE)
        drag(view, 100f, 100f, 200f, 150f)
        // The curve was drawn at width 1000; at 2000 its bounds 100,100,200,150 double to
        // 200,200,400,300.
        view.onWidthChange(2000, 1f, 0f, 0f)
        assertEquals(listOf("path 200,200,400,300"), figures())
        view.clearDraw()

        // Zoomed 2x and panned by (100, 50): a line drawn on screen is kept in the video's own
        // coordinates, and its end handle, dragged where it shows, moves that end alone.
        view.onWidthChange(2000, 2f, 100f, 50f)
        view.setType(DrawView.DrawType.LINE)
        drag(view, 200f, 150f, 400f, 150f)
        // Screen points map as (x - 100) / 2 and (y - 50) / 2: 200,150 becomes 50,50 and 400,150
        // becomes 150,50.
        assertEquals(listOf("line 50,50,150,50"), figures())
        // The end shows at 150 × 2 + 100 = 400 and 50 × 2 + 50 = 150; dropped at 500,250, it
        // becomes (500 - 100) / 2 = 200 and (250 - 50) / 2 = 100.
        drag(view, 400f, 150f, 500f, 250f)
        assertEquals(listOf("line 50,50,200,100"), figures())
    }

    @Test
    fun compareAddsASwingPickedInHomePlaysEachSideOrBothInSyncAndDismissesIt() {
        signIn()
        // A 3 s file for server swing 102, which Home offers as the compare pick.
        video("MP4_102.mp4", seconds = 3)
        val playback = open(swing(video("MP4_1718000000000.mp4")))
        val left = playback.video(R.id.vv_playback_left)
        val right = playback.video(R.id.vv_playback_right)
        playback.click(R.id.iv_compare)
        assertTrue(playback.shown(R.id.cl_right_video))
        playback.click(R.id.ll_add_video)

        // Home in choose mode offers the downloaded server swing 102; picking it returns it.
        val home = launchNext() as HomeActivity
        assertTrue(home.intent.getBooleanExtra("choose_video", false))
        home.item("7 iron face on").findViewById<View>(R.id.cv_container).performClick()
        assertTrue(home.isFinishing)
        // Home's result is handed to the playback screen by hand, as Android would do when Home
        // closes.
        shadowOf(playback).receiveResult(home.intent, shadowOf(home).resultCode, shadowOf(home).resultIntent)
        val rightProgress = playback.find<ProgressBar>(R.id.progress_bar_right)
        // 3000 ms is the picked 3 s video.
        waitFor("the right video") { rightProgress.max == 3000 }
        assertTrue(playback.shown(R.id.fl_playback_left) && playback.shown(R.id.fl_playback_right))
        // Before sync, each side has its own play button and the shared one is hidden.
        assertFalse(playback.shown(R.id.iv_playback))

        // Each side plays on its own.
        playback.click(R.id.iv_playback_right)
        assertTrue(right.isPlaying && !left.isPlaying)
        playback.click(R.id.iv_playback_right)
        playback.click(R.id.iv_playback_left)
        assertTrue(left.isPlaying && !right.isPlaying)
        playback.click(R.id.iv_playback_left)
        assertFalse(left.isPlaying || right.isPlaying)

        // The right one is scrubbed to 1.5 s, then sync keeps that offset: one button plays both,
        // and each rewinds to its own start when it ends.
        scrub(right.parent as View, right.width / 2f)
        // Half the width of a 3 s video is 1500 ms.
        assertEquals(1500, right.currentPosition)
        playback.click(R.id.iv_sync_video)
        assertTrue(playback.shown(R.id.iv_playback))
        assertFalse(playback.shown(R.id.fl_playback_left))
        playback.click(R.id.iv_playback)
        assertTrue(left.isPlaying && right.isPlaying)
        // After 2400 ms both have ended: the left 2 s video from 0, and the right after 1.5 s from
        // 1500 to its 3000 end. Each rewinds to the position it started from.
        idle(2400)
        assertFalse(left.isPlaying || right.isPlaying)
        assertEquals(0, left.currentPosition)
        assertEquals(1500, right.currentPosition)
        assertEquals(R.drawable.ic_play_circle_large, playback.icon(R.id.iv_playback))

        // Dismiss drops the right video and its drawings, not the left ones.
        playback.click(R.id.iv_draw)
        drag(playback.find(R.id.draw_view_left), 20f, 20f, 80f, 80f)
        drag(playback.find(R.id.draw_view_right), 20f, 20f, 80f, 80f)
        playback.click(R.id.iv_dismiss_compare_video)
        assertTrue(playback.shown(R.id.ll_add_video) && playback.shown(R.id.iv_playback))
        assertFalse(playback.shown(R.id.iv_sync_video) || playback.shown(R.id.iv_dismiss_compare_video))
        assertEquals(emptyList<String>(), drawn(playback.find(R.id.draw_view_right)))
        // The left view keeps its one drawn figure.
        assertEquals(1, drawn(playback.find(R.id.draw_view_left)).size)
    }

    @Test
    fun theHelpOverlayShowsAndATapHidesIt() {
        signIn()
        val playback = open(swing(video("MP4_1718000000000.mp4")))
        playback.click(R.id.iv_help)
        assertTrue(playback.shown(R.id.container_overlay))
        playback.click(R.id.container_overlay)
        assertFalse(playback.shown(R.id.container_overlay))
    }

    @Test
    fun anUnsyncedSwingIsSharedAsAMonochromeVignetteCopyThroughTheFileProvider() {
        signIn()
        val source = video("MP4_1718000000000.mp4")
        val playback = open(swing(source))
        playback.click(R.id.iv_share)
        // The share goes through a chooser, and the actual share intent is in EXTRA_INTENT.
        val chooser = waitForStart()
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("video/*", share.type)
        val uri = share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.rallarel.SwingCatalyst.fileprovider", uri.authority)
        // The copy is named after the source with _share added.
        val copy = File(dir, "MP4_1718000000000_share.mp4")
        assertTrue(uri.path!!.endsWith(copy.name))
        // No colour left, and a corner darker than the source's.
        fun stat(file: File, crop: String, key: String) = Regex("$key=([\\d.]+)").find(run("ffmpeg", "-v", "error", "-i", file.path,
            "-vf", "crop=$crop,signalstats,metadata=print:file=-", "-frames:v", "1", "-f", "null", "-"))!!.groupValues[1].toDouble()
        // Over the whole 160x120 frame, the source's top saturation is above 100 and the copy's
        // stays below 8.
        assertTrue(stat(source, "160:120:0:0", "SATMAX") > 100 && stat(copy, "160:120:0:0", "SATMAX") < 8)
        // In the 16x12 bottom-right corner, the copy's mean brightness is at least 50 below the
        // source's.
        assertTrue(stat(copy, "16:12:144:108", "YAVG") < stat(source, "16:12:144:108", "YAVG") - 50)
        waitFor("the progress dialog to close") { !ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    fun aShareCopyThatCannotBeRenderedClosesItsProgressDialog() {
        signIn()
        val source = video("MP4_1718000000000.mp4")
        val playback = open(swing(source))
        // With the source deleted, the copy cannot be rendered.
        source.delete() // the video is gone from the device while it is shown
        playback.click(R.id.iv_share)
        val dialog = ShadowDialog.getLatestDialog()
        waitFor("the progress dialog to close") { !dialog.isShowing }
        // No chooser is started.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /**
     * Waits for one start on the application's queue and takes it.
     */
    private fun waitForStart(): Intent {
        var intent: Intent? = null
        waitFor("an activity start") { intent = shadowOf(app).nextStartedActivity; intent != null }
        return intent!!
    }

    @Test
    fun aSyncedSwingOffersInAppOrNativeShareInADialog() {
        signIn()
        val file = video("MP4_101.mp4")
        // Rendered before: the copy is shared as it is.
        video("MP4_101_share.mp4")
        val playback = open(swing(file, 101))
        playback.click(R.id.iv_share)
        // Sharing in the app opens the search screen with the swing, and the dialog closes.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_share_via_catalyst).performClick()
        val search = waitForStart()
        assertEquals(SearchActivity::class.java.name, search.component!!.className)
        assertEquals(101L, (search.getSerializableExtra("swing") as Swing).swingServerId)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        playback.click(R.id.iv_share)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_share_native).performClick()
        val share = waitForStart().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("video/*", share.type)
        // The native share uses the _share file that already exists.
        assertTrue(share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.path!!.endsWith("MP4_101_share.mp4"))
    }

    @Test
    fun aTourOrAnotherUsersSwingShowsTheShareIconDisabledAndSharesNothing() {
        signIn()
        val file = video("MP4_1718000000000.mp4")
        val anna = User(userId = 2, firstName = "Anna")
        // Two cases: a swing opened as a tour, and a swing made by another user.
        for (playback in listOf(open(swing(file), tour = true), open(swing(file, creator = anna)))) {
            assertEquals(R.drawable.ic_share_disabled, playback.icon(R.id.iv_share))
            // The latest dialog is kept before the click so that a new dialog would show as a
            // different instance.
            val dialog = ShadowDialog.getLatestDialog()
            playback.click(R.id.iv_share)
            settle(300)
            assertNull(shadowOf(app).nextStartedActivity)
            assertTrue(dialog === ShadowDialog.getLatestDialog())
        }
        // No share copy was rendered for either case.
        assertFalse(File(dir, "MP4_1718000000000_share.mp4").exists())
        // The owner's own swing shows the share icon as enabled.
        assertEquals(android.R.drawable.ic_menu_share, open(swing(file)).icon(R.id.iv_share))
    }
}
