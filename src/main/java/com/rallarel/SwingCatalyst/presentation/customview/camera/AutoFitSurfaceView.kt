package com.rallarel.SwingCatalyst.presentation.customview.camera

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.View

/**
 * A [SurfaceView] that can be adjusted to a specified aspect ratio.
 */
open class AutoFitSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : SurfaceView(context, attrs, defStyle) {
    private var ratioWidth = 0
    private var ratioHeight = 0


    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     */
    fun setAspectRatio(width: Int, height: Int) {
        require(width >= 0 && height >= 0) { "Size cannot be negative." }
        ratioWidth = width
        ratioHeight = height
        requestLayout()
    }

    /**
     * Fits the view into the measured bounds while keeping the set aspect ratio.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val viewWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val viewHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        // A zero in either part means no ratio, so the view takes the full measured size.
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(viewWidth, viewHeight)
        } else {
            // Integer math truncates. For example, 1080x1920 space at 4:3 gives 1080 < 2560, so
            // the view is 1080x810.
            if (viewWidth < viewHeight * ratioWidth / ratioHeight) {
                setMeasuredDimension(viewWidth, viewWidth * ratioHeight / ratioWidth)
            } else {
                // Height is the limiting side, so width is derived from it.
                setMeasuredDimension(viewHeight * ratioWidth / ratioHeight, viewHeight)
            }
        }
    }
}
