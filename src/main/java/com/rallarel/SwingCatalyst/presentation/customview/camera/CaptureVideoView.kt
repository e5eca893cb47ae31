/*
 * A VideoView that passes each touch event to an attached TimeLineView, redraws and consumes the
 * event. Its move listener adds each focus change reported by a MoveGestureDetector to mFocusX and
 * mFocusY, which subclasses can read.
 */
package com.rallarel.SwingCatalyst.presentation.customview.camera

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import com.rallarel.SwingCatalyst.presentation.customview.video.VideoView
import com.rallarel.SwingCatalyst.presentation.customview.video.gestures.MoveGestureDetector

open class CaptureVideoView : VideoView
{
    private var timeLineView: TimeLineView? = null
    private var mMoveDetector = MoveGestureDetector(MoveListener())
    protected var mFocusX = 0.0f
    protected var mFocusY = 0.0f

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    {
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
    {
    }

    constructor(context: Context) : super(context)
    {
    }

    fun setTimeLineView(tlv: TimeLineView)
    {
        timeLineView = tlv
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean
    {
        // With no TimeLineView set, the event is still consumed and the view redrawn; returning
        // true keeps the rest of the gesture coming here.
        timeLineView?.onTouchEvent(ev, false)

        invalidate()
        return true
    }

    private inner class MoveListener : MoveGestureDetector.SimpleOnMoveGestureListener()
    {
        override fun onMove(detector: MoveGestureDetector): Boolean
        {
            val focusDelta = detector.focusDelta
            // The deltas add up, so mFocusX and mFocusY hold the total focus offset since they
            // were last set.
            mFocusX += focusDelta.x
            mFocusY += focusDelta.y
            return true
        }
    }
}
