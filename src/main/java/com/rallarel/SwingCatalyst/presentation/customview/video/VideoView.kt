/*
 * Wraps one MediaPlayer whose life runs from openVideo to release, which both the next open and
 * detaching from the window call. The surface texture may appear before or after the player is
 * made, so whichever comes second hands the current Surface to the player. Until the asynchronous
 * prepare finishes, the prepared flag turns playback commands into no-ops and makes size, duration
 * and position read 0. A self-posting runnable polls the player and feeds the progress hook.
 */
package com.rallarel.SwingCatalyst.presentation.customview.video

import android.content.Context
import android.graphics.SurfaceTexture
import android.net.Uri
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import java.io.IOException
import net.protyposis.android.mediaplayer.MediaPlayer

/**
 * Plays one video through MediaPlayer onto this TextureView, so view scaling (zoom) applies to the
 * picture. Subclasses hear the duration once prepared and the position while playing.
 */
open class VideoView : TextureView, TextureView.SurfaceTextureListener {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Readable from outside; it is null before openVideo, after release, and when the data source
     * could not be set.
     */
    var mediaPlayer: MediaPlayer? = null
        private set
    /**
     * Kept so that openVideo can reopen the same video later.
     */
    private var uri: Uri? = null
    /**
     * Built from the texture; it is null until the texture is available and again after the
     * texture is destroyed.
     */
    private var surface: Surface? = null
    /**
     * Set only by the prepared callback and cleared by release, so calls reach the player only
     * after its prepare has finished.
     */
    private var prepared = false
    private var onPreparedListener: MediaPlayer.OnPreparedListener? = null
    private var onCompletionListener: MediaPlayer.OnCompletionListener? = null

    /** Reports the position every 50 ms while a player exists, whoever started it. */
    private val progressUpdater: Runnable = object : Runnable {
        override fun run() {
            // Without a player, the loop ends here and does not repost.
            val player = mediaPlayer ?: return
            if (prepared && player.isPlaying) updateUiWithProgress(player.currentPosition, player.duration)
            // It reposts even while paused, so progress reports resume by themselves when playback
            // starts again.
            postDelayed(this, 50)
        }
    }

    init {
        // The view listens to its own texture, so surface creation and loss reach the overrides at
        // the end.
        surfaceTextureListener = this
    }

    val isPlaying: Boolean get() = prepared && mediaPlayer?.isPlaying == true
    /**
     * The !! relies on prepared being true only while a player exists, since release clears both
     * together.
     */
    val duration: Int get() = if (prepared) mediaPlayer!!.duration else 0
    val currentPosition: Int get() = if (prepared) mediaPlayer!!.currentPosition else 0
    val videoWidth: Int get() = if (prepared) mediaPlayer!!.videoWidth else 0
    val videoHeight: Int get() = if (prepared) mediaPlayer!!.videoHeight else 0

    fun setOnPreparedListener(listener: MediaPlayer.OnPreparedListener) {
        onPreparedListener = listener
    }

    fun setOnCompletionListener(listener: MediaPlayer.OnCompletionListener) {
        onCompletionListener = listener
    }

    fun setVideoPath(path: String) {
        // Parsing does not check the path; an unreadable file only shows up in openVideo.
        uri = Uri.parse(path)
        openVideo()
    }

    /** (Re)opens the set video in a new player; it is paused at the start once prepared. */
    fun openVideo() {
        val videoUri = uri ?: return
        // The old player, its pending progress posts and its prepared state are dropped before the
        // new player is made.
        release()
        mediaPlayer = MediaPlayer().apply {
            setOnPreparedListener { mp ->
                prepared = true
                requestLayout()
                updateUiWithDuration(mp.duration)
                onPreparedListener?.onPrepared(mp)
            }
            setOnCompletionListener { mp -> onCompletionListener?.onCompletion(mp) }
            try {
                setDataSource(context, videoUri)
            } catch (e: IOException) {
                // A file that cannot be read (yet) leaves the view empty until it is opened again.
                this.release()
                return
            }
            // The surface may still be null here; onSurfaceTextureAvailable passes it in later.
            setSurface(surface)
            prepareAsync()
        }
        // The progress loop starts only for a player whose data source was set.
        post(progressUpdater)
    }

    fun start() {
        // A start before prepare is dropped, not queued, so a caller has to wait for the prepared
        // listener.
        if (prepared) mediaPlayer?.start()
    }

    fun pause() {
        if (prepared) mediaPlayer?.pause()
    }

    fun seekTo(msec: Int) {
        if (prepared) mediaPlayer?.seekTo(msec)
    }

    open fun updateUiWithProgress(currentPosition: Int, duration: Int) {}

    open fun updateUiWithDuration(duration: Int?) {}

    private fun release() {
        removeCallbacks(progressUpdater)
        prepared = false
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun onDetachedFromWindow() {
        // Reattaching does not reopen the video; openVideo has to be called again.
        release()
        super.onDetachedFromWindow()
    }

    /** Keeps the video's aspect ratio inside the space offered. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With a 1920x1080 video and 1000x1000 offered, 1920*1000 > 1000*1080, so the height
        // becomes 1000*1080/1920 = 562 and the view is 1000x562. Before prepare both video sizes
        // read 0 and the sizes from getDefaultSize are kept.
        var width = getDefaultSize(videoWidth, widthMeasureSpec)
        var height = getDefaultSize(videoHeight, heightMeasureSpec)
        if (videoWidth > 0 && videoHeight > 0) {
            if (videoWidth * height > width * videoHeight) height = width * videoHeight / videoWidth
            else width = height * videoWidth / videoHeight
        }
        setMeasuredDimension(width, height)
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(texture)
        mediaPlayer?.setSurface(surface)
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        // The player is detached before the surface it draws to is released.
        mediaPlayer?.setSurface(null)
        surface?.release()
        surface = null
        // Returning true lets the view release the texture, since nothing here renders to it any
        // more.
        return true
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
}

/** Plays (true) or pauses (false) the video. */
fun MediaPlayer.setPlayWhenReady(playWhenReady: Boolean) = if (playWhenReady) start() else pause()
