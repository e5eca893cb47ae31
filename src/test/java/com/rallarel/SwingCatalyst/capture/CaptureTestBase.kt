package com.rallarel.SwingCatalyst.capture

import android.Manifest
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.rallarel.SwingCatalyst.AppTest
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.SwingRepository
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.presentation.customview.camera.CaptureVideoView
import com.rallarel.SwingCatalyst.presentation.screen.capture.CaptureActivity
import com.rallarel.SwingCatalyst.presentation.screen.capture.fragments.camera.util.CameraPreview
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * Capture on a signed-in device (john, user 1) with a back camera "0" and a front camera "1", the
 * capture permissions granted; videos are real, made by Debian's ffmpeg.
 */
abstract class CaptureTestBase : AppTest() {

    lateinit var capture: CaptureActivity
    val userDir get() = File(app.externalCacheDir, "usr/1")

    @Before
    fun device() {
        signIn()
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        listOf(CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT).forEachIndexed { id, facing ->
            cameras.addCamera("$id", ShadowCameraCharacteristics.newCameraCharacteristics()
                    .also { shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing) })
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
    }

    /** Opens Capture (or takes the given one) and gives its camera preview a surface. */
    fun openCamera(activity: CaptureActivity = launch(CaptureActivity::class.java)) {
        capture = activity
        idle()
        view<CameraPreview>(R.id.camera_preview).surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 720, 1280)
        idle()
    }

    val shown: Fragment? get() = capture.supportFragmentManager.findFragmentById(R.id.fl_root)

    fun <V : View> view(id: Int): V = capture.findViewById(id)

    fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun ImageView.shows(res: Int) = drawable?.let { shadowOf(it).createdFromResId } == res

    /** Ids of the cameras open now (Robolectric keeps every camera device the app opened). */
    fun openCameras(): List<String> =
            ReflectionHelpers.getStaticField<Set<CameraDevice>>(ShadowCameraManager::class.java, "createdCameras")
                    .filter { !ReflectionHelpers.getField<Boolean>(Shadow.extract(it), "closed") }.map { it.id }

    fun startRecording(): File {
        val before = userDir.listFiles().orEmpty().toSet()
        click(R.id.iv_record)
        return (userDir.listFiles()!!.toSet() - before).single()
    }

    /**
     * Puts a real [seconds]-long video where the recorder writes (or leaves the recorder's empty file
     * when not [real]; the player is told its length), keeps recording past 1 s and stops.
     */
    fun finishRecording(file: File, seconds: Double, real: Boolean = true) {
        val start = System.currentTimeMillis()
        if (real) makeVideo(file, seconds)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo((seconds * 1000).toInt(), 0))
        Thread.sleep((1200 - (System.currentTimeMillis() - start)).coerceAtLeast(0))
        click(R.id.iv_record)
        idle(100)
    }

    fun record(seconds: Double): File = startRecording().also { finishRecording(it, seconds) }

    /** The trim screen's video, once it is loaded. */
    fun loadedVideo(): CaptureVideoView = view<CaptureVideoView>(R.id.vv_trim).also { video -> waitFor("the video") { video.duration > 0 } }

    /** The swings saved on the device. */
    fun savedSwings(): List<Swing> {
        var swings: List<Swing>? = null
        val saved = koin<SwingRepository>().getSwingList()
        val observer = Observer<List<Swing>> { swings = it }
        saved.observeForever(observer)
        waitFor("a saved swing") { !swings.isNullOrEmpty() }
        saved.removeObserver(observer)
        return swings!!
    }

    fun makeVideo(file: File, seconds: Double) = run("ffmpeg", "-y", "-loglevel", "error",
            "-f", "lavfi", "-i", "testsrc=duration=$seconds:size=320x240:rate=30", "-f", "lavfi", "-i", "sine=duration=$seconds",
            "-c:v", "libx264", "-g", "30", "-bf", "0", "-c:a", "aac", "-shortest", "-f", "mp4", file.path)

    /** ffprobe's duration (s) of the file's video stream and the frames it decodes. */
    fun probe(file: File): Pair<Double, Int> = run("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v",
            "-show_entries", "stream=duration,nb_read_frames", "-of", "csv=p=0", file.path)
            .trim().split(",").let { it[0].toDouble() to it[1].toInt() }

    private fun run(vararg command: String): String {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        assertEquals(output, 0, process.waitFor())
        return output
    }
}
