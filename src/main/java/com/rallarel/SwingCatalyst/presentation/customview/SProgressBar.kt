package com.rallarel.SwingCatalyst.presentation.customview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.util.AttributeSet
import android.view.View

import com.rallarel.SwingCatalyst.R

class SProgressBar : View
{
    private var backgroundPaint = Paint()
    private var foregroundPaint = Paint()
    // Starts one slider length left of the view, so the slider slides in from the left edge.
    var pos: Float = -SLIDER_LENGTH

    val mHandler: Handler = Handler()

    constructor(context: Context) : super(context)
    {
        backgroundPaint.color = context.resources.getColor(R.color.colorPrimaryDark)
        foregroundPaint.color = context.resources.getColor(R.color.colorAccent)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    {
        backgroundPaint.color = context.resources.getColor(R.color.colorPrimaryDark)
        foregroundPaint.color = context.resources.getColor(R.color.colorAccent)
    }

    override fun onDraw(canvas: Canvas?)
    {
        super.onDraw(canvas)

        canvas?.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)
        canvas?.drawRect(pos, 0f, pos + SLIDER_LENGTH, height.toFloat(), foregroundPaint)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int)
    {
        // This also fires for ancestor visibility changes and on attach; the loop runs only while
        // the view and all its ancestors are shown.
        when (isShown) {
            true -> startAnimate()
            else -> stopAnimate()
        }
    }

    override fun onDetachedFromWindow()
    {
        // A detached view is shown no more; attaching it again starts the loop again.
        stopAnimate()
        super.onDetachedFromWindow()
    }

    private fun startAnimate()
    {
        // Removing first keeps a single loop running if the view is shown twice.
        mHandler.removeCallbacks(task)
        mHandler.post(task)
    }

    private fun stopAnimate()
    {
        mHandler.removeCallbacks(task)
    }


    private val task = object : Runnable {
        override fun run()
        {
            pos += SLIDER_SPEED
            // Wraps once the slider has fully left the view. For example, with width 1000 it
            // resets when pos reaches 1200.
            if (pos >= width + SLIDER_LENGTH)
                pos = -SLIDER_LENGTH

            invalidate()

            // Reposts itself every 20 ms, about 50 ticks a second at 15 px each, until stopAnimate
            // removes it.
            mHandler.postDelayed(this, 20)
        }

    }



    companion object
    {
        const val SLIDER_LENGTH = 200f // width of the slider
        const val SLIDER_SPEED = 15 // speed with which the slider moves
    }


}
