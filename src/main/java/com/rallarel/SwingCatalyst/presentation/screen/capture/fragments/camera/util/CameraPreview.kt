/*
 * startPreview only records the wish for a preview until the texture exists; it then picks a
 * camera with the wanted lens, sizes the buffer and opens the camera, and the open callback starts
 * a preview-only session. Recording prepares a MediaRecorder and rebuilds the session with the
 * recorder's surface as well, and the recorder starts only once that session is configured;
 * stopping rebuilds a preview-only session. closeCamera is the one teardown path, used for pause,
 * flip, disconnect, error and texture loss. setAssetRepository has to be called before the first
 * recording, because the repository is lateinit.
 */
package com.rallarel.SwingCatalyst.presentation.screen.capture.fragments.camera.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Size
import android.view.Surface
import android.view.TextureView
import com.rallarel.SwingCatalyst.domain.AssetRepository
import com.rallarel.SwingCatalyst.presentation.screen.capture.fragments.camera.CameraFragment
import java.io.File

/**
 * Camera preview and recorder: shows the chosen camera (the back one first) through Camera2 and
 * records video with sound through MediaRecorder into a new temp file of the asset repository.
 * Camera callbacks and the listener calls arrive on the main thread.
 */
@SuppressLint("MissingPermission")
class CameraPreview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        TextureView(context, attrs), TextureView.SurfaceTextureListener {

    interface VideoRecordStateListener {
        fun onRecordStart()
        fun onRecordStop(videoFilePath: String?)
    }

    /**
     * True only between the recorder starting in onConfigured and stopRecording; a recording that
     * is prepared but not yet started leaves it false.
     */
    var isRecordingVideo = false
        private set
    private lateinit var assetRepository: AssetRepository
    private var listener: VideoRecordStateListener? = null
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Kept across closes, so a restarted preview reuses the lens chosen by the last flip.
     */
    private var lensFacing = CameraCharacteristics.LENS_FACING_BACK
    /**
     * Fallback for when the camera reports no recorder sizes; onMeasure and the recorder read
     * whatever size startPreview chose last.
     */
    private var videoSize = Size(1280, 720)
    private var texture: SurfaceTexture? = null
    private var previewSurface: Surface? = null
    /**
     * Set by startPreview and cleared by closePreviewSession. It lets a texture that arrives
     * later, or a camera that finishes opening after a pause, follow the latest request.
     */
    private var previewWanted = false
    /**
     * Non-null from onOpened until closeCamera; session callbacks compare against it to tell
     * whether their device is still current.
     */
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var recorder: MediaRecorder? = null
    /**
     * Non-null from a prepared recording until stopRecording, which also blocks a second
     * startRecordingVideo.
     */
    private var videoFile: File? = null

    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(device: CameraDevice) {
            camera = device
            // If a pause cleared previewWanted while the camera was opening, the device is closed
            // at once instead of being kept.
            if (previewWanted) startSession(null) else closeCamera()
        }

        override fun onDisconnected(device: CameraDevice) {
            // The device is stored first so that closeCamera closes it even if it was lost before
            // onOpened stored it.
            camera = device
            closeCamera()
        }

        // An error is handled the same way as a disconnect, and the error code is not used.
        override fun onError(device: CameraDevice, error: Int) = onDisconnected(device)
    }

    init {
        surfaceTextureListener = this
    }

    fun setAssetRepository(repository: AssetRepository) {
        assetRepository = repository
    }

    fun setVideoRecordListener(listener: VideoRecordStateListener) {
        this.listener = listener
    }

    /** Opens the camera now, or as soon as the preview surface exists. */
    fun startPreview() {
        previewWanted = true
        val texture = texture ?: return
        // A non-null camera or previewSurface means an open is in flight or done, so repeated
        // calls, such as the one from the texture callback, do not open a second device.
        if (camera != null || previewSurface != null) return
        // No preview starts when no camera has the wanted lens; previewWanted stays set.
        val id = cameraManager.cameraIdList.firstOrNull {
            cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == lensFacing
        } ?: return
        // The largest recording size up to full HD; the preview uses the same size.
        videoSize = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(MediaRecorder::class.java)?.filter { it.width <= 1920 && it.height <= 1080 }
                ?.maxByOrNull { it.width * it.height } ?: videoSize
        // For offered sizes 3840x2160, 1920x1080 and 1280x720, the filter drops the first and the
        // largest area left gives 1920x1080, which becomes the buffer size here.
        texture.setDefaultBufferSize(videoSize.width, videoSize.height)
        previewSurface = Surface(texture)
        // Measures again so that onMeasure uses the newly chosen video size.
        requestLayout()
        // The device arrives later in stateCallback, on the main thread.
        cameraManager.openCamera(id, stateCallback, mainHandler)
    }

    /** Stops any recording and releases the camera; called when the screen pauses. */
    fun closePreviewSession() {
        previewWanted = false
        closeCamera()
    }

    /** Switches between the back and the front camera. */
    fun flipCamera() {
        lensFacing = if (lensFacing == CameraCharacteristics.LENS_FACING_BACK)
            CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        // Closing clears camera and previewSurface, which startPreview needs to be null before it
        // opens the other lens.
        closeCamera()
        startPreview()
    }

    fun startRecordingVideo() {
        // Needs an opened camera; a recording that is already prepared or running makes this a
        // no-op.
        if (camera == null || videoFile != null) return
        val file = assetRepository.getTempFile()
        // The table suits the back camera; the front one turns the other way.
        val degrees = CameraFragment.DEFAULT_ORIENTATIONS.get(display?.rotation ?: Surface.ROTATION_0)
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(file.absolutePath)
            setVideoEncodingBitRate(10_000_000)
            setVideoFrameRate(30)
            setVideoSize(videoSize.width, videoSize.height)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // If the table gives 90, the front camera gets (360 - 90) % 360 = 270; a value of 0
            // stays 0 because of the modulo.
            setOrientationHint(if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) (360 - degrees) % 360 else degrees)
            // prepare must follow every setting, and the recorder's input surface, which
            // startSession reads next, exists only after it.
            prepare()
        }
        // The file is registered only after prepare has returned.
        videoFile = file
        startSession(recorder)
    }

    /** Ends the recording and hands its path on, or null when nothing could be recorded. */
    fun stopRecording() {
        val file = videoFile ?: return
        // stop is tried only if the recorder actually started. A failing stop, which MediaRecorder
        // throws when no valid data was recorded, counts as no recording.
        val recorded = isRecordingVideo && runCatching { recorder?.stop() }.isSuccess
        recorder?.release()
        recorder = null
        videoFile = null
        isRecordingVideo = false
        // A file without a finished recording is deleted, so no empty or broken clip is left
        // behind.
        if (!recorded) file.delete()
        // Returns to a preview-only session; this does nothing when closeCamera is the caller,
        // because it has already cleared camera.
        startSession(null)
        listener?.onRecordStop(if (recorded) file.absolutePath else null)
    }

    /** Streams the camera to the preview, and to the recorder when one is given, then starts it. */
    private fun startSession(recorder: MediaRecorder?) {
        val device = camera ?: return
        // Only one session is kept, so the old one is closed before the new one is requested.
        session?.close()
        // After texture loss the preview surface may be null, leaving only the recorder's surface.
        val surfaces = listOfNotNull(previewSurface, recorder?.surface)
        device.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(configured: CameraCaptureSession) {
                // A session configured after its camera was closed or replaced is closed and
                // ignored, so it never starts the recorder.
                if (camera !== device) return configured.close()
                session = configured
                val request = device.createCaptureRequest(
                        if (recorder == null) CameraDevice.TEMPLATE_PREVIEW else CameraDevice.TEMPLATE_RECORD)
                surfaces.forEach { request.addTarget(it) }
                // No capture callback or handler is set; the repeating request streams frames
                // until the session closes.
                configured.setRepeatingRequest(request.build(), null, null)
                if (recorder != null) {
                    // The recorder starts only once its surface is a target of the running
                    // request, and only then is the listener told.
                    recorder.start()
                    isRecordingVideo = true
                    listener?.onRecordStart()
                }
            }

            override fun onConfigureFailed(failed: CameraCaptureSession) {
                // A failed recording session stops and deletes the recording and falls back to a
                // preview session. A failed preview session is left as it is.
                if (recorder != null) stopRecording()
            }
        }, mainHandler)
    }

    private fun closeCamera() {
        val device = camera
        // camera is cleared before stopRecording, so that call's startSession returns at once
        // instead of building a session on a device that is about to close.
        camera = null
        stopRecording()
        session?.close()
        session = null
        device?.close()
        // Clearing previewSurface as well lets the next startPreview pass its guard and open the
        // camera again.
        previewSurface?.release()
        previewSurface = null
    }

    /** Keeps the camera picture's ratio, upright in portrait, inside the space offered. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // In portrait, 1920x1080 gives a ratio of 1080/1920 = 0.5625. With 1080x2000 offered, 1080
        // < 2000*0.5625 = 1125, so the view measures 1080 by 1080/0.5625 = 1920.
        val ratio = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
            videoSize.height.toFloat() / videoSize.width else videoSize.width.toFloat() / videoSize.height
        if (width < height * ratio) setMeasuredDimension(width, (width / ratio).toInt())
        else setMeasuredDimension((height * ratio).toInt(), height)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        texture = surface
        // Picks up a startPreview call made before the texture existed.
        if (previewWanted) startPreview()
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // The preview surface is built on this texture, so the camera and any recording are shut
        // down before the texture is given up.
        closeCamera()
        texture = null
        return true
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
