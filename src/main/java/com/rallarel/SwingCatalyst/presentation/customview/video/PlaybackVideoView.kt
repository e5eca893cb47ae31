/*
 * Extends VideoView with touch control of playback on its parent frame: taps seek, horizontal
 * drags scrub and pinches zoom the view. onAttachedToWindow casts the parent to FrameLayout and
 * routes each of its touch events first through the scale detector and then through a gesture
 * detector, so the parent must be a FrameLayout. Every seek goes through seekWithProgress, which
 * clamps the target and keeps the optional progress bar in step. onMeasure fits the view to the
 * video's aspect ratio and, in landscape, caps the height using gapInDp.
 */
package com.rallarel.SwingCatalyst.presentation.customview.video

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.rallarel.SwingCatalyst.presentation.tools.ext.convertDpToPixel

open class PlaybackVideoView : VideoView {

    private lateinit var frameLayout: FrameLayout
    private var gapInDp: Float = 56f
    /**
     * Accumulated zoom, kept between 1 and 4 by ScaleListener and applied as scaleX and scaleY.
     */
    protected var mScaleFactor = 1f
    private var mScaleDetector = ScaleGestureDetector(context, ScaleListener())
    private var listener: OnWidthChangeListener? = null

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
    }

    private var mProgressBar: ProgressBar? = null

    interface OnWidthChangeListener {
        fun onWidthChange(width: Int, scaleFactor: Float, focusX: Float, focusY: Float)
    }


    private var playing = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        frameLayout = parent as FrameLayout

        val gestureDetector = run {
            val context = frameLayout.context
            val listener: GestureDetector.SimpleOnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
                // Pauses on touch-down and remembers whether playback was running; only a single
                // tap resumes it.
                override fun onDown(e: MotionEvent?): Boolean {
                    playing = isPlaying
                    if (playing) mediaPlayer?.setPlayWhenReady(false)
                    return true
                }

                override fun onSingleTapUp(e: MotionEvent?): Boolean {
                    // Left half seeks back and right half forward; a tap exactly at the middle
                    // only resumes.
                    if (e!!.x < frameLayout.width * 0.5f) {
                        seekBack()
                    } else if (e.x > frameLayout.width * 0.5f) {
                        seekForward()
                    }
                    if (playing) mediaPlayer?.setPlayWhenReady(true)
                    return true
                }

                override fun onScroll(
                    e1: MotionEvent?,
                    e2: MotionEvent?,
                    distanceX: Float,
                    distanceY: Float,
                ): Boolean {
                    // Scrubbing is skipped while a pinch is in progress so that zooming does not
                    // also seek.
                    if (!mScaleDetector.isInProgress) {
                        fastScrollBy(distanceX)
                    }
                    return super.onScroll(e1, e2, distanceX, distanceY)
                }
            }

            GestureDetector(context, listener)
        }

        frameLayout.setOnTouchListener { _, event ->
            mScaleDetector.onTouchEvent(event)
            gestureDetector.onTouchEvent(event)
            true
        }

    }

    fun setProgressBar(progressBar: ProgressBar) {
        mProgressBar = progressBar
    }

    fun setGap(gapInDp: Float) {
        this.gapInDp = gapInDp
        requestLayout()
        invalidate()
    }

    fun setListener(listener: OnWidthChangeListener) {
        this.listener = listener
    }

    /**
     * Synchronize the progress sliding
     *
     */
    override fun updateUiWithProgress(currentPosition: Int, duration: Int) {
        mProgressBar?.progress = currentPosition
        Log.d("VideoView", "duration: $duration, currentPosition: $currentPosition")
    }

    override fun updateUiWithDuration(duration: Int?) {
        mProgressBar?.max = duration ?: 0
        Log.d("VideoView", "setProgressBar.max: $duration")
    }

    private fun fastScrollBy(seekRange: Float) {
        // distanceX is positive when the finger moves left, so dragging left seeks back: with
        // width 1000 and duration 60000, distanceX 10 moves 600 back.
        val end = currentPosition - (seekRange / width * duration).toInt()
        seekWithProgress(end)
    }

    private fun seekForward() {
        val end = currentPosition + frameRateSeek
        seekWithProgress(end)
    }

    private fun seekBack() {
        val end = currentPosition - frameRateSeek
        seekWithProgress(end)
    }

    /**
     * Clamps to 0 below and to duration - 1 above, e.g. 61000 with duration 60000 seeks to 59999;
     * exactly duration is passed through unchanged.
     */
    private fun seekWithProgress(end: Int) {
        val currentPosition: Int = when {
            end < 0 -> {
                0
            }
            end > duration -> {
                duration - 1
            }
            else -> {
                end
            }
        }
        mProgressBar?.progress = currentPosition
        seekTo(currentPosition)
        Log.d("VideoView", "duration: $duration, currentPosition: $currentPosition")
    }

    fun seekToPosition(newPosition: Int) {
        seekWithProgress(newPosition)
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var width: Int = MeasureSpec.getSize(widthMeasureSpec)
        var height: Int = MeasureSpec.getSize(heightMeasureSpec)

        // Computed before the zero-size check; the results are only used once both video sides are
        // non-zero.
        val videoWidthProportion: Float = videoWidth * 1.0f / videoHeight
        val videoHeightProportion: Float = videoHeight * 1.0f / videoWidth
        val mWidth: Float = width * 1.0f
        var isWidthLimited = width < (height * videoWidthProportion)

        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // In landscape the height may not exceed the display height less gapInDp converted to
        // pixels.
        val maxHeight = (display.height - context.convertDpToPixel(gapInDp)).toInt()

        // With a 1080 x 2000 slot and a 1920 x 1080 video, 1080 < 2000 x 1.78 so width limits and
        // the height becomes 1080 x 0.5625 = 607.
        if (videoWidth != 0 && videoHeight != 0) {
            if (isLandscape && height > maxHeight) height = maxHeight
            // The capped height may be the limit now, so the limiting side is found again.
            isWidthLimited = width < (height * videoWidthProportion)
            if (!isWidthLimited) width = (height * videoWidthProportion).toInt()
            if (isWidthLimited) height = ((mWidth * videoHeightProportion).toInt())
        }
        setMeasuredDimension(width, height)
    }

    /**
     * Step used by single-tap seeks, in the same units as currentPosition.
     */
    private val frameRateSeek: Int
        get() = 50

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            mScaleFactor *= detector.scaleFactor
            mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 4.0f))
            scaleX = mScaleFactor
            scaleY = mScaleFactor
            // The focus comes from the parent's touch events, so subtracting left and top turns it
            // into the view's own coordinates for the pivot.
            pivotX = detector.focusX - left
            pivotY = detector.focusY - top
            invalidate()
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            Log.d("PlaybackVideoView", "Scale ends.")
            super.onScaleEnd(detector)
        }
    }
}
