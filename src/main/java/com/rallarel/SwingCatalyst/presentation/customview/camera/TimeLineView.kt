/*
 * Draws a timeline strip for choosing a five-second window of a video and turns touches into a new
 * window start. setDuration and onMeasure together size the white selection as the share of the
 * view width that 5000 duration units take, with durations under 5000 raised to 5000. onDraw
 * paints the full-width strip, then the selection over it, then a triangle pointing down at the
 * selection's centre. Touch handling moves startX, and after each change the listener gets
 * startSecond, the start position in the same units as the duration.
 */
package com.rallarel.SwingCatalyst.presentation.customview.camera

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.presentation.tools.ext.convertDpToPixel
import kotlin.math.roundToInt

class TimeLineView : View {

    interface TimeLineChangeListener {
        fun onTimeLinesChanged(startRange: Int)
    }

    private val transparentViewHeight = context.convertDpToPixel(6f).toInt()
    private val triangleWidth = context.convertDpToPixel(60f).toInt()
    private var needToMoveTriangle = false
    private var startX: Float = 0f
    private var selectedViewWidth: Float = 50f
    private var videoDuration: Float = 0F
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    private var listener: TimeLineChangeListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Maps the pixel offset back to duration units: with viewWidth 1000 and duration 20000 there
     * are 0.05 px per unit, so startX 250 gives 5000.
     */
    private val startSecond get() = (startX / (viewWidth / videoDuration)).roundToInt()

    /**
     * Moves the selection only when the new position falls strictly inside the current selection,
     * so it can only step forward within it: with viewWidth 1000, duration 20000, startX 0 and
     * width 250, value 3000 gives x 150 and is applied, while 6000 gives x 300 and is ignored.
     */
    fun setStartX(value: Int) {
        val newX = viewWidth / videoDuration * value
        if (newX > startX && newX < startX + selectedViewWidth) {
            startX = newX.roundToInt().toFloat()
            invalidate()
        }
    }

    fun setDuration(duration: Float) {
        videoDuration = duration
        //если продолжительность видео меньше 5с то устанавливаем значение в 5 seconds
        if (videoDuration < 5000f) {
            videoDuration = 5000f
        }
        // The selection width is five seconds in pixels, e.g. 20000 across 1000 px gives 250 px;
        // before the first measure viewWidth is 0, so the width stays 0 until onMeasure calls this
        // again.
        selectedViewWidth = viewWidth / videoDuration * 5000f
        this.invalidate()
    }

    fun setListener(listener: TimeLineChangeListener) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawTransparentRectangle(canvas)
        drawSelectedRectangle(canvas)
        drawTriangle(canvas)
    }

    private fun drawTransparentRectangle(canvas: Canvas) {
        val paint = Paint()
        paint.color = ContextCompat.getColor(context, R.color.colorBackgroundTransparentRectangle)
        paint.style = Paint.Style.FILL
        canvas.drawRect(
            0f,
            (viewHeight - transparentViewHeight).toFloat(),
            viewWidth.toFloat(),
            viewHeight.toFloat(),
            paint
        )
    }

    private fun drawSelectedRectangle(canvas: Canvas) {
        val paint = Paint()
        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL
        canvas.drawRect(
            startX,
            (viewHeight - transparentViewHeight).toFloat(),
            startX + selectedViewWidth,
            viewHeight.toFloat(),
            paint
        )

    }

    private fun drawTriangle(canvas: Canvas) {
        val paint = Paint()
        paint.color = ContextCompat.getColor(context, R.color.colorAccent)
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true

        // The tip sits at the vertical middle of the strip, and the base runs along the top edge
        // of the view, triangleWidth wide.
        val yScreen = viewHeight - transparentViewHeight / 2
        val xCenter = (startX + selectedViewWidth / 2).toInt()

        val path = Path()
        //перемещаемся в левую вершину треугольника
        path.moveTo((xCenter - triangleWidth / 2).toFloat(), 0f)

        //перемещаемся в правую вершину
        path.lineTo((xCenter + triangleWidth / 2).toFloat(), 0f)

        //перемещаемся в нижнюю вершину
        path.lineTo(xCenter.toFloat(), yScreen.toFloat())

        //рисуем путь
        path.lineTo((xCenter - triangleWidth / 2).toFloat(), 0f)
        path.close()

        //рисуем треугольник
        canvas.drawPath(path, paint)
    }

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the spec sizes as the view size, then recomputes the selection width from the
        // stored duration because that width depends on viewWidth.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        viewHeight = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(viewWidth, viewHeight)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        if (videoDuration != 0f) setDuration(videoDuration)
    }

    /**
     * With startWithTriangle a drag starts only on the selection; without it a tap in the outer
     * fifth on either side nudges the selection 8 px that way while it stays over 50 px clear of
     * that edge, and any other tap starts a drag.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun onTouchEvent(event: MotionEvent, startWithTriangle: Boolean) {

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val x = event.x
                needToMoveTriangle = x > startX &&
                        x < startX + selectedViewWidth && startWithTriangle

                //перемещаемся в туже область
                if (x < viewWidth * .2f && startX - 50 > 0 && !startWithTriangle) {
                    startX -= 8
                } else if (x > viewWidth * .8f && startX + 50 + selectedViewWidth < viewWidth && !startWithTriangle) {
                    startX += 8
                } else if (!startWithTriangle) {
                    needToMoveTriangle = true
                }

                invalidate()
                listener?.onTimeLinesChanged(startSecond)
            }

            MotionEvent.ACTION_UP -> {
                needToMoveTriangle = false
            }

            MotionEvent.ACTION_MOVE -> {
                // Since x is event.x minus startX, startX + x is the finger position and the new
                // startX puts the selection's centre under the finger; outside the half-width
                // margins the selection is pinned to the nearest end.
                val x = event.x - startX //positionInTimeLine
                if (needToMoveTriangle) {
                    if (startX + x > selectedViewWidth / 2 && startX + x < viewWidth - selectedViewWidth / 2) {

                        // перемещение треугольника в центр
                        startX += x - selectedViewWidth / 2

                        invalidate()
                        listener?.onTimeLinesChanged(startSecond)

                    } else {
                        if (startX + x < selectedViewWidth / 2) {
                            startX = 0f
                            invalidate()
                            listener?.onTimeLinesChanged(startSecond)

                        } else if (startX + x > viewWidth - selectedViewWidth / 2) {
                            startX = viewWidth - selectedViewWidth
                            invalidate()
                            listener?.onTimeLinesChanged(startSecond)
                        }
                    }
                }
            }
        }

        // Notifies once more for every action, including UP, so DOWN and MOVE changes are reported
        // twice.
        listener?.onTimeLinesChanged(startSecond)
    }

    /**
     * Consumes every event and always uses the mode where a drag must start on the selection.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        onTouchEvent(event, true)
        return true
    }
}
