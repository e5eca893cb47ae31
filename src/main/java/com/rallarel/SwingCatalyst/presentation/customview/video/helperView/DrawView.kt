/*
 * Lets the user draw, grab, move and delete line, rectangle, circle, curve and angle figures over
 * a zoomable surface. Saved figures sit in mFigureList in content coordinates. onDraw draws them
 * through a canvas translated by the focus point and scaled by previousScaleFactor. The figure
 * under the finger is held in screen coordinates (xStart, yStart, xEnd, yEnd and pointList) and is
 * drawn without that transform. Touches count only in edit state: down grabs a saved figure by a
 * handle, removing it from the list, or starts a new one; move updates it; up converts it through
 * saveFigure and appends it.
 */
package com.rallarel.SwingCatalyst.presentation.customview.video.helperView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.base.BaseFigure
import com.rallarel.SwingCatalyst.domain.model.draw.AngleFigure
import com.rallarel.SwingCatalyst.domain.model.draw.CircleFigure
import com.rallarel.SwingCatalyst.domain.model.draw.CurveFigure
import com.rallarel.SwingCatalyst.domain.model.draw.LineFigure
import com.rallarel.SwingCatalyst.domain.model.draw.RectangleFigure
import com.rallarel.SwingCatalyst.presentation.customview.video.PlaybackVideoView
import com.rallarel.SwingCatalyst.presentation.tools.ext.drawFigureAngle
import com.rallarel.SwingCatalyst.presentation.tools.ext.drawFigureCircle
import com.rallarel.SwingCatalyst.presentation.tools.ext.drawFigureCurve
import com.rallarel.SwingCatalyst.presentation.tools.ext.drawFigureLine
import com.rallarel.SwingCatalyst.presentation.tools.ext.drawFigureRectangle
import com.rallarel.SwingCatalyst.presentation.tools.ext.color
import kotlin.math.abs

/**
 * Receives onWidthChange calls, which supply the focus and scale used both for drawing and for
 * converting touches.
 */
class DrawView : View, PlaybackVideoView.OnWidthChangeListener {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Paint for the figure being drawn or dragged; onActionDown gives it a grabbed figure's color
     * and onActionUp resets it to mSelectedDrawColor.
     */
    private val mPaint = Paint()
    /**
     * Type chosen through setType: the type a new figure gets, and the type mChangingDrawType
     * returns to after each release.
     */
    private var mSelectedDrawType: DrawType
    /**
     * Type of the figure under the finger; it takes a grabbed figure's type on down, so a saved
     * circle can be dragged while LINE is selected.
     */
    private var mChangingDrawType: DrawType
    private var mSelectedDrawColor: Int = context.color(R.color.color_draw_purple)
    /**
     * Saved figures, in content coordinates: screen position minus focus, divided by scale.
     */
    private var mFigureList = ArrayList<BaseFigure>()
    /**
     * Screen offset of the content, set by onWidthChange and used by onDraw, saveFigure, onScreen
     * and the handle test.
     */
    private var mFocusX = 0f
    private var mFocusY = 0f
    /**
     * Screen coordinates of the figure in progress; -1 marks unset, and onDraw draws the current
     * figure only when none of the four is -1.
     */
    private var xStart = -1f
    private var yStart = -1f
    private var xEnd = -1f
    private var yEnd = -1f
    /**
     * Screen points of a curve or angle in progress; it is also seeded with the touch for other
     * types, where it is never drawn.
     */
    private var pointList = ArrayList<Point>()
    /**
     * Non-null while a saved circle, curve or angle is dragged; onActionMove then shifts by the
     * finger's change instead of taking the finger as a new end.
     */
    private var mMovingFigure: BaseFigure? = null
    private var mDeleteState = false
    private var mEditState = false
    /**
     * When true, a drag moves only pointList[1] to the finger instead of shifting every point;
     * each release sets it to false.
     */
    private var angleMoving = true

    /**
     * Width last passed to setWidth; 0 until the first call.
     */
    private var biggerSide = 0

    /**
     * Current content scale: the canvas is scaled by it and touch positions are divided by it.
     */
    private var previousScaleFactor = 1f

    init {
        mChangingDrawType = DrawType.LINE
        mSelectedDrawType = mChangingDrawType

        // Same stroke width and style as the Paint built in drawSavedFigures, so a figure looks
        // the same while drawn and after saving.
        mPaint.color = mSelectedDrawColor
        mPaint.strokeWidth = PAINT_STROKE_WIDTH
        mPaint.style = Paint.Style.STROKE
    }

    /**
     * Focus is stored before setWidth so the invalidate there redraws with the new offset.
     */
    override fun onWidthChange(width: Int, scaleFactor: Float, focusX: Float, focusY: Float) {
        this.mFocusX = focusX
        this.mFocusY = focusY
        setWidth(width, scaleFactor)
    }

    private fun setWidth(width: Int, scaleFactor: Float) {
        // With neither width nor scale changed nothing is rescaled; only a redraw is requested.
        if (width == biggerSide && previousScaleFactor == scaleFactor) {
            biggerSide = width
        } else {
            previousScaleFactor = scaleFactor
            // Ratio of new width to old: 540 to 1080 gives 2, so a saved point (100, 50) becomes
            // (200, 100). A scale change at the same width gives 1 and leaves points alone, the
            // new scale acting only through onDraw.
            val diff = width.toFloat() / biggerSide
            biggerSide = width

            // Each coordinate is truncated by toInt, so repeated resizes can drift by a pixel.
            pointList.forEach {
                it.x = (it.x * diff).toInt()
                it.y = (it.y * diff).toInt()
            }

            // Only the five figure classes tested here are rescaled; any other BaseFigure keeps
            // its points.
            mFigureList.forEach { item ->
                if (item is LineFigure) {
                    item.pointEnd.x = (item.pointEnd.x * diff).toInt()
                    item.pointEnd.y = (item.pointEnd.y * diff).toInt()
                    item.pointStart.x = (item.pointStart.x * diff).toInt()
                    item.pointStart.y = (item.pointStart.y * diff).toInt()
                } else if (item is RectangleFigure) {
                    item.pointEnd.x = (item.pointEnd.x * diff).toInt()
                    item.pointEnd.y = (item.pointEnd.y * diff).toInt()
                    item.pointStart.x = (item.pointStart.x * diff).toInt()
                    item.pointStart.y = (item.pointStart.y * diff).toInt()
                } else if (item is CircleFigure) {
                    item.pointEnd.x = (item.pointEnd.x * diff).toInt()
                    item.pointEnd.y = (item.pointEnd.y * diff).toInt()
                    item.pointStart.x = (item.pointStart.x * diff).toInt()
                    item.pointStart.y = (item.pointStart.y * diff).toInt()
                } else if (item is CurveFigure) {
                    item.pointList.forEach {
                        it.x = (it.x * diff).toInt()
                        it.y = (it.y * diff).toInt()
                    }
                } else if (item is AngleFigure) {
                    item.pointList.forEach {
                        it.x = (it.x * diff).toInt()
                        it.y = (it.y * diff).toInt()
                    }
                }
            }
        }
        invalidate()
    }

    /**
     * Both fields are set, so the next new figure takes this type.
     */
    fun setType(drawType: DrawType) {
        mChangingDrawType = drawType
        mSelectedDrawType = mChangingDrawType
    }

    /**
     * The paint changes at once, so a figure in progress takes the new color too.
     */
    fun setColor(color: Int) {
        mSelectedDrawColor = color
        mPaint.color = mSelectedDrawColor
    }

    /**
     * The flag is copied onto each saved figure for drawSavedFigures to pass to the draw helpers;
     * while it is true, touching a handle removes the figure instead of grabbing it.
     */
    fun setDeleteState(delete: Boolean) {
        mDeleteState = delete
        mFigureList.forEach { item ->
            if (item is LineFigure) {
                item.deleteState = mDeleteState
            } else if (item is RectangleFigure) {
                item.deleteState = mDeleteState
            } else if (item is CircleFigure) {
                item.deleteState = mDeleteState
            }  else if (item is CurveFigure) {
                item.deleteState = mDeleteState
            } else if (item is AngleFigure) {
                item.deleteState = mDeleteState
            }
        }
        invalidate()
    }

    /**
     * Edit state both gates touch handling and is passed to every draw call.
     */
    fun setEditState(edit: Boolean) {
        mEditState = edit
        invalidate()
        requestLayout()
    }

    /**
     * Only saved figures are cleared; a figure in progress stays until its release saves it.
     */
    fun clearDraw() {
        mFigureList.clear()
        invalidate()
    }

    /**
     * Outside edit state the event is not consumed, so the touch reaches views beneath. In edit
     * state every action is consumed and followed by a redraw; actions other than down, up and
     * move change nothing else.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (mEditState) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    onActionDown(event)
                }

                MotionEvent.ACTION_UP -> {
                    onActionUp(event)
                }

                MotionEvent.ACTION_MOVE -> {
                    onActionMove(event)
                }
            }
            invalidate()
            return true
        }
        return false
    }

    // Picks up the first figure whose control point is under the touch, removing it from the saved list
    private fun onActionDown(event: MotionEvent) {
        // The touch starts a new figure unless a handle is hit below; ends at -1 keep it undrawn
        // until the first move.
        xStart = event.x
        yStart = event.y
        xEnd = -1f
        yEnd = -1f
        pointList.clear()
        pointList.add(Point(event.x.toInt(), event.y.toInt()))
        // Saved figures are in content coordinates: the touch is converted for the handle tests,
        // and a grabbed figure's points are converted to the screen, where the drag goes on.
        val x = (event.x - mFocusX) / previousScaleFactor
        // Example: focus (100, 50), scale 2 and touch (300, 250) give content (100, 100).
        val y = (event.y - mFocusY) / previousScaleFactor
        // Only the first figure with a hit handle is taken. The return after each remove leaves
        // the loop, since going on with an ArrayList iteration after removal would throw
        // ConcurrentModificationException.
        mFigureList.forEach { item ->
            when (item) {
                is LineFigure -> {
                    // Grabbing either end anchors the drag at the opposite end: xStart takes that
                    // point on the screen and each move sets the end to the finger, so the line
                    // may come back with start and end swapped.
                    if (abs(x - item.pointStart.x) < CONTROL_BUTTON_RADIUS &&
                        abs(y - item.pointStart.y) < CONTROL_BUTTON_RADIUS
                    ) {
                        if (!mDeleteState) {
                            mChangingDrawType = DrawType.LINE
                            mPaint.color = item.color
                            xStart = item.pointEnd.x * previousScaleFactor + mFocusX
                            yStart = item.pointEnd.y * previousScaleFactor + mFocusY
                        }
                        // In delete state this remove is the whole effect: the release then saves
                        // nothing.
                        mFigureList.remove(item)
                    } else if (abs(x - item.pointEnd.x) < CONTROL_BUTTON_RADIUS &&
                        abs(y - item.pointEnd.y) < CONTROL_BUTTON_RADIUS
                    ) {
                        if (!mDeleteState) {
                            mChangingDrawType = DrawType.LINE
                            mPaint.color = item.color
                            xStart = item.pointStart.x * previousScaleFactor + mFocusX
                            yStart = item.pointStart.y * previousScaleFactor + mFocusY
                        }
                        mFigureList.remove(item)
                    } else {
                        return@forEach
                    }
                    return
                }

                is RectangleFigure -> {
                    if (abs(x - item.pointStart.x) < CONTROL_BUTTON_RADIUS &&
                        abs(y - item.pointStart.y) < CONTROL_BUTTON_RADIUS
                    ) {
                        if (!mDeleteState) {
                            mChangingDrawType = DrawType.RECTANGLE
                            mPaint.color = item.color
                            xStart = item.pointEnd.x * previousScaleFactor + mFocusX
                            yStart = item.pointEnd.y * previousScaleFactor + mFocusY
                        }
                        mFigureList.remove(item)
                    } else if (abs(x - item.pointEnd.x) < CONTROL_BUTTON_RADIUS &&
                        abs(y - item.pointEnd.y) < CONTROL_BUTTON_RADIUS
                    ) {
                        if (!mDeleteState) {
                            mChangingDrawType = DrawType.RECTANGLE
                            mPaint.color = item.color
                            xStart = item.pointStart.x * previousScaleFactor + mFocusX
                            yStart = item.pointStart.y * previousScaleFactor + mFocusY
                        }
                        mFigureList.remove(item)
                    } else {
                        return@forEach
                    }
                    return
                }

                is CircleFigure -> {
                    // The start handle moves the whole circle: both ends are loaded and
                    // mMovingFigure is set. The first move puts the start under the finger and
                    // shifts the end by the same amount.
                    if (abs(x - item.pointStart.x) < CONTROL_BUTTON_RADIUS &&
                        abs(y - item.pointStart.y) < CONTROL_BUTTON_RADIUS
                    ) {
                        if (!mDeleteState) {
                            mChangingDrawType = DrawType.CIRCLE
                            mPaint.color = item.color
                            xStart = item.pointStart.x * previousScaleFactor + mFocusX
                            yStart = item.pointStart.y * previousScaleFactor + mFocusY
                            xEnd = item.pointEnd.x * previousScaleFactor + mFocusX
                            yEnd = item.pointEnd.y * previousScaleFactor + mFocusY
                            mMovingFigure = item
                        }
                        mFigureList.remove(item)
                    } else if (abs(x - item.pointEnd.x) < CONTROL_BUTTON_RADIUS &&
                        abs(y - item.pointEnd.y) < CONTROL_BUTTON_RADIUS) {
                        // The end handle resizes: the start stays, and the end follows the finger
                        // as for a new circle.
                        if (!mDeleteState) {
                            mChangingDrawType = DrawType.CIRCLE
                            mPaint.color = item.color
                            xStart = item.pointStart.x * previousScaleFactor + mFocusX
                            yStart = item.pointStart.y * previousScaleFactor + mFocusY
                        }
                        mFigureList.remove(item)
                    } else {
                        return@forEach
                    }
                    return
                }

                is CurveFigure -> {
                    // A curve is grabbed only by its first point. xStart and yStart stay at the
                    // touch, so each move applies the finger's change to the copied points.
                    if (abs(x - item.pointList[0].x) < CONTROL_BUTTON_RADIUS &&
                        abs(y - item.pointList[0].y) < CONTROL_BUTTON_RADIUS) {
                        if (!mDeleteState) {
                            mChangingDrawType = DrawType.CURVE
                            mPaint.color = item.color
                            xEnd = event.x
                            yEnd = event.y
                            // pointList gets the figure's points on the screen; saveFigure stores
                            // them back in content coordinates.
                            pointList = onScreen(item.pointList)
                            mMovingFigure = item
                        }
                        mFigureList.remove(item)
                    } else {
                        return@forEach
                    }
                    return
                }

                is AngleFigure -> {
                    // At the vertex angleMoving is left unchanged; after any release it is false,
                    // so the whole angle moves.
                    if (abs(x - item.pointList[0].x) < CONTROL_BUTTON_RADIUS &&
                        abs(y - item.pointList[0].y) < CONTROL_BUTTON_RADIUS) {
                        if (!mDeleteState) {
                            mChangingDrawType = DrawType.ANGLE
                            mPaint.color = item.color
                            xEnd = event.x
                            yEnd = event.y
                            pointList = onScreen(item.pointList)
                            mMovingFigure = item
                        }
                        mFigureList.remove(item)
                    } else if (abs(x - item.pointList[1].x) < CONTROL_BUTTON_RADIUS &&
                        abs(y - item.pointList[1].y) < CONTROL_BUTTON_RADIUS) {
                        // At the second point angleMoving is true, so each move sets only
                        // pointList[1] to the finger, turning that arm.
                        if (!mDeleteState) {
                            mChangingDrawType = DrawType.ANGLE
                            angleMoving = true
                            mPaint.color = item.color
                            xEnd = event.x
                            yEnd = event.y
                            pointList = onScreen(item.pointList)
                            mMovingFigure = item
                        }
                        mFigureList.remove(item)
                    } else if (abs(x - item.pointList[2].x) < CONTROL_BUTTON_RADIUS &&
                        abs(y - item.pointList[2].y) < CONTROL_BUTTON_RADIUS) {
                        if (!mDeleteState) {
                            mChangingDrawType = DrawType.ANGLE
                            angleMoving = true
                            mPaint.color = item.color
                            xEnd = event.x
                            yEnd = event.y
                            // The third point is first collapsed onto the second, then
                            // pointList[1] follows the finger. Example: vertex (300, 300), arms
                            // (50, 300) and (550, 300); touching (550, 300) keeps (50, 300) as the
                            // fixed arm at index 2 and drags index 1.
                            item.pointList[2].x = item.pointList[1].x
                            item.pointList[2].y = item.pointList[1].y
                            pointList = onScreen(item.pointList)
                            mMovingFigure = item
                        }
                        mFigureList.remove(item)
                    } else {
                        return@forEach
                    }
                    return
                }
            }
        }
    }

    private fun onActionMove(event: MotionEvent) {
        if (!mDeleteState) {
            // New figure: the finger becomes the end point.
            if (mMovingFigure == null) {
                xEnd = event.x
                yEnd = event.y
                // A point is added for every type; a curve adds it a second time, so each move
                // step stores two equal points.
                pointList.add(Point(event.x.toInt(), event.y.toInt()))

                if (mChangingDrawType == DrawType.CURVE) {
                    pointList.add(Point(event.x.toInt(), event.y.toInt()))
                } else if (mChangingDrawType == DrawType.ANGLE) {
                    // An angle is rebuilt on each move: vertex at the finger, arms
                    // ANGLE_DEFAULT_MARGIN to the left and right. Finger (400, 600) gives (400,
                    // 600), (150, 600) and (650, 600).
                    pointList.clear()
                    pointList.add(Point(xEnd.toInt(), yEnd.toInt()))
                    pointList.add(Point(xEnd.toInt() - ANGLE_DEFAULT_MARGIN, yEnd.toInt()))
                    pointList.add(Point(xEnd.toInt() + ANGLE_DEFAULT_MARGIN, yEnd.toInt()))
                }
            } else {
                // Dragging a grabbed figure: the difference is last position minus this one, so
                // subtracting it moves by the finger's change. Last (200, 200) and now (210, 195)
                // give (-10, 5); xEnd grows by 10 and yEnd falls by 5.
                val differenceX = xStart - event.x
                val differenceY = yStart - event.y

                xStart = event.x
                yStart = event.y
                xEnd -= differenceX
                yEnd -= differenceY

                if (!angleMoving) {
                    pointList.forEach {
                        it.x -= differenceX.toInt()
                        it.y -= differenceY.toInt()
                    }
                } else {
                    // The size check skips a grabbed circle, whose pointList holds only the seeded
                    // touch point.
                    if (pointList.size > 1) {
                        pointList[1].x = event.x.toInt()
                        pointList[1].y = event.y.toInt()
                    }
                }
            }
        }
    }

    private fun onActionUp(event: MotionEvent) {
        if (!mDeleteState) {
            // A grabbed figure keeps the end already moved during the drag.
            if (mMovingFigure == null) {
                xEnd = event.x
                yEnd = event.y
                if (mChangingDrawType == DrawType.CURVE) {
                    pointList.add(Point(event.x.toInt(), event.y.toInt()))
                } else if (mChangingDrawType == DrawType.ANGLE) {
                    pointList.clear()
                    pointList.add(Point(xEnd.toInt(), yEnd.toInt()))
                    pointList.add(Point(xEnd.toInt() - ANGLE_DEFAULT_MARGIN, yEnd.toInt()))
                    pointList.add(Point(xEnd.toInt() + ANGLE_DEFAULT_MARGIN, yEnd.toInt()))
                }
            }
            // Saves new and grabbed figures alike; a tap with no move saves a figure whose start
            // equals its end.
            saveFigure()
            // Restores the user's color and type after a grabbed figure borrowed them, and clears
            // the drag state; xStart at -1 stops onDraw from drawing a current figure.
            mPaint.color = mSelectedDrawColor
            mChangingDrawType = mSelectedDrawType
            angleMoving = false
            mMovingFigure = null
            xStart = -1f
            yStart = -1f
        }
    }

    /**
     * Saved figures go through the transform, content to screen as x * scale + focus. The current
     * figure is already in screen coordinates and is drawn after restore, on top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.save()
        canvas.translate(mFocusX, mFocusY)
        canvas.scale(previousScaleFactor, previousScaleFactor)

        drawSavedFigures(canvas)

        canvas.restore()

        if (xStart != -1f && xEnd != -1f && yStart != -1f && yEnd != -1f) {
            drawCurrentFigure(canvas)
        }
    }

    private fun drawSavedFigures(canvas: Canvas) {
        // A separate Paint keeps per-figure colors out of mPaint, which holds the current figure's
        // color.
        val paint = Paint()
        paint.strokeWidth = PAINT_STROKE_WIDTH
        paint.style = Paint.Style.STROKE

        mFigureList.forEach {
            if (it is LineFigure) {
                paint.color = it.color
                canvas.drawFigureLine(it.pointStart.x.toFloat(), it.pointStart.y.toFloat(), it.pointEnd.x.toFloat(), it.pointEnd.y.toFloat(), paint, it.deleteState, mEditState)
            } else if (it is RectangleFigure) {
                paint.color = it.color
                canvas.drawFigureRectangle(it.pointStart.x.toFloat(), it.pointStart.y.toFloat(), it.pointEnd.x.toFloat(), it.pointEnd.y.toFloat(), paint, it.deleteState, mEditState)
            } else if (it is CircleFigure) {
                paint.color = it.color
                canvas.drawFigureCircle(it.pointStart.x.toFloat(), it.pointStart.y.toFloat(), it.pointEnd.x.toFloat(), it.pointEnd.y.toFloat(), paint, it.deleteState, mEditState)
            } else if (it is CurveFigure) {
                paint.color = it.color
                canvas.drawFigureCurve(it.pointList, paint, it.deleteState, mEditState)
            } else if (it is AngleFigure) {
                paint.color = it.color
                canvas.drawFigureAngle(it.pointList, paint, it.deleteState, mEditState)
            }
        }
    }

    private fun drawCurrentFigure(canvas: Canvas) {
        // Uses mPaint and mDeleteState rather than per-figure values, since this figure is not yet
        // in the list.
        when (mChangingDrawType) {
            DrawType.LINE -> {
                canvas.drawFigureLine(xStart, yStart, xEnd, yEnd, mPaint, mDeleteState, mEditState)
            }

            DrawType.RECTANGLE -> {
                canvas.drawFigureRectangle(xStart, yStart, xEnd, yEnd, mPaint, mDeleteState, mEditState)
            }

            DrawType.CIRCLE -> {
                canvas.drawFigureCircle(xStart, yStart, xEnd, yEnd, mPaint, mDeleteState, mEditState)
            }

            DrawType.CURVE -> {
                canvas.drawFigureCurve(pointList, mPaint, mDeleteState, mEditState)
            }

            DrawType.ANGLE -> {
                canvas.drawFigureAngle(pointList, mPaint, mDeleteState, mEditState)
            }
        }
    }

    // A saved figure's points in screen coordinates, for a drag that goes on from the touch
    private fun onScreen(points: List<Point>) = points.mapTo(ArrayList()) {
        // Example: scale 2, focus (100, 50) and content (10, 20) give (120, 90). mapTo builds new
        // Points, not shared with the figure.
        Point((it.x * previousScaleFactor + mFocusX).toInt(), (it.y * previousScaleFactor + mFocusY).toInt())
    }

    // Converts the touch coordinates into unscaled content coordinates before storing the figure
    private fun saveFigure() {
        // Inverse of onScreen, (screen - focus) / scale: focus x 100, scale 2 and xStart 300 give
        // 100. Points pass through two toInt truncations each, so they can lose up to about a
        // pixel.
        xStart -= mFocusX
        xStart /= previousScaleFactor
        xEnd -= mFocusX
        xEnd /= previousScaleFactor

        yStart -= mFocusY
        yStart /= previousScaleFactor
        yEnd -= mFocusY
        yEnd /= previousScaleFactor

        pointList.forEach {
            it.x = (it.x - mFocusX).toInt()
            it.x = (it.x / previousScaleFactor).toInt()
            it.y = (it.y - mFocusY).toInt()
            it.y = (it.y / previousScaleFactor).toInt()
        }

        // Every figure saved here gets deleteState false, since this runs only from onActionUp
        // while mDeleteState is false.
        when (mChangingDrawType) {
            DrawType.LINE -> {
                mFigureList.add(
                    LineFigure(
                        Point(xStart.toInt(), yStart.toInt()),
                        Point(xEnd.toInt(), yEnd.toInt()),
                        mPaint.color, mDeleteState
                    )
                )
            }

            DrawType.RECTANGLE -> {
                mFigureList.add(
                    RectangleFigure(
                        Point(xStart.toInt(), yStart.toInt()),
                        Point(xEnd.toInt(), yEnd.toInt()),
                        mPaint.color, mDeleteState
                    )
                )
            }

            DrawType.CIRCLE -> {
                mFigureList.add(
                    CircleFigure(
                        Point(xStart.toInt(), yStart.toInt()),
                        Point(xEnd.toInt(), yEnd.toInt()),
                        mPaint.color, mDeleteState
                    )
                )
            }

            DrawType.CURVE -> {
                mFigureList.add(
                    CurveFigure(
                        pointList.map { Point(it) }.toMutableList(),
                        mPaint.color, mDeleteState
                    )
                )
            }

            DrawType.ANGLE -> {
                mFigureList.add(
                    AngleFigure(
                        pointList.map { Point(it) }.toMutableList(),
                        mPaint.color, mDeleteState
                    )
                )
            }
        }
    }

    /**
     * One value per figure class; drawCurrentFigure and saveFigure map each value to its draw
     * helper and figure class.
     */
    enum class DrawType {
        LINE, RECTANGLE, CIRCLE, CURVE, ANGLE
    }

    companion object {
        /**
         * Shared by mPaint and the Paint in drawSavedFigures.
         */
        private const val PAINT_STROKE_WIDTH = 6f
        /**
         * Checked on each axis separately, so the hit area around a handle is a square of under 50
         * content pixels each way, not a circle.
         */
        private const val CONTROL_BUTTON_RADIUS = 50
        /**
         * Horizontal distance, in screen pixels when the angle is made, from a new angle's vertex
         * to each arm point.
         */
        private const val ANGLE_DEFAULT_MARGIN = 250
    }
}
