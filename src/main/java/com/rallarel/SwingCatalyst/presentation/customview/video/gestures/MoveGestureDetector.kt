package com.rallarel.SwingCatalyst.presentation.customview.video.gestures

import android.graphics.PointF
import android.view.MotionEvent

/**
 * Detects a drag with one or more fingers: on each move it tells the listener how far the fingers'
 * common focus point went since the previous event.
 */
class MoveGestureDetector(private val listener: SimpleOnMoveGestureListener) {

    /** Movement of the focus point since the previous event, in pixels. */
    val focusDelta = PointF()
    private var lastFocus: PointF? = null

    fun onTouchEvent(event: MotionEvent): Boolean {
        val count = event.pointerCount
        val focus = PointF((0 until count).sumOf { event.getX(it).toDouble() }.toFloat() / count,
                (0 until count).sumOf { event.getY(it).toDouble() }.toFloat() / count)
        val last = lastFocus
        if (event.actionMasked == MotionEvent.ACTION_MOVE && last != null) {
            focusDelta.set(focus.x - last.x, focus.y - last.y)
            listener.onMove(this)
        }
        // A lifted finger would make the focus jump, so the next move starts afresh.
        lastFocus = when (event.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> null
            else -> focus
        }
        return true
    }

    open class SimpleOnMoveGestureListener {
        open fun onMove(detector: MoveGestureDetector): Boolean = false
    }
}
