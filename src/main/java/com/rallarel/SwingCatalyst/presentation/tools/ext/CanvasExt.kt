/*
 * Canvas extensions that draw editable figures: a line, a rectangle, a circle, a freehand polyline
 * and a measured angle. Each figure is drawn with the caller's paint. When editState is set, round
 * handles are added at its key points, and deleteState puts a cross in each handle. Private
 * helpers compute the circle radius, a polyline path and a direction in canvas degrees for the
 * angle arc.
 */
package com.rallarel.SwingCatalyst.presentation.tools.ext

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.RectF

import kotlin.math.asin
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

fun Canvas.drawFigureLine(xStart: Float, yStart: Float, xEnd: Float, yEnd: Float, paint: Paint, deleteState: Boolean, editState: Boolean) {
    this.drawLine(xStart, yStart, xEnd, yEnd, paint)
    if (editState) {
        // draw start control
        drawControlButton(xStart, yStart, paint, deleteState)
        // draw end control
        drawControlButton(xEnd, yEnd, paint, deleteState)
    }
}

/**
 * Start and end are opposite corners of the rectangle.
 */
fun Canvas.drawFigureRectangle(xStart: Float, yStart: Float, xEnd: Float, yEnd: Float, paint: Paint, deleteState: Boolean, editState: Boolean) {
    this.drawRect(xStart, yStart, xEnd, yEnd, paint)
    if (editState) {
        // draw start control
        drawControlButton(xStart, yStart, paint, deleteState)
        // draw end control
        drawControlButton(xEnd, yEnd, paint, deleteState)
    }
}

/**
 * The start point is the centre and the end point lies on the circumference, so start (0,0) and
 * end (3,4) give radius 5.
 */
fun Canvas.drawFigureCircle(xStart: Float, yStart: Float, xEnd: Float, yEnd: Float, paint: Paint, deleteState: Boolean, editState: Boolean) {
    this.drawCircle(xStart, yStart, getCircleRadius(xStart, xEnd, yStart, yEnd), paint)
    if (editState) {
        // draw start control
        drawControlButton(xStart, yStart, paint, deleteState)
        // draw end control
        drawControlButton(xEnd, yEnd, paint, deleteState)
    }
}

/**
 * Needs at least one point, or pointList[0] throws; only the first point gets a handle.
 */
fun Canvas.drawFigureCurve(pointList: List<Point>, paint: Paint, deleteState: Boolean, editState: Boolean) {
    this.drawPath(getPath(pointList), paint)
    if (editState) {
        // draw start control
        drawControlButton(pointList[0].x.toFloat(), pointList[0].y.toFloat(), paint, deleteState)
    }
}

/**
 * Needs at least three points. pointList[0] is the vertex: lines run from it to pointList[1] and
 * pointList[2], and the radius-50 arc and the value label are placed around it.
 */
fun Canvas.drawFigureAngle(pointList: List<Point>, paint: Paint, deleteState: Boolean, editState: Boolean) {
    val xCenter = pointList[1].x.toFloat()
    val yCenter = pointList[1].y.toFloat()
    val xStart = pointList[0].x.toFloat()
    val yStart = pointList[0].y.toFloat()
    val xEnd = pointList[2].x.toFloat()
    val yEnd = pointList[2].y.toFloat()
    this.drawLine(xCenter, yCenter, xStart, yStart, paint)
    this.drawLine(xStart, yStart, xEnd, yEnd, paint)
    val rad = ARC_DEFAULT_RADIUS.toFloat()
    val rect = RectF(xStart - rad, yStart - rad, xStart + rad, yStart + rad)
    val angleStart = getAngle(xStart, yStart, xCenter, yCenter)
    // The sweep is the difference of the two directions, brought into -180..180 so the arc goes
    // the short way. For directions 270 and 180 it is -90, labelled "90°" (absolute value,
    // truncated); for 95 and 445 it is -10, not 350.
    val angleEnd = (getAngle(xStart, yStart, xEnd, yEnd) - angleStart).let { if (it > 180) it - 360 else if (it < -180) it + 360 else it }
    this.drawArc(rect, angleStart, angleEnd, false, paint)
    // draw angle value
    val text = "${Math.abs(angleEnd.toInt())}°"
    val paintText = Paint()
    paintText.color = Color.GRAY
    paintText.strokeWidth = 1F
    paintText.textSize = 35F
    paintText.style = Paint.Style.FILL_AND_STROKE
    // The label is centred horizontally on the vertex and drawn 100 pixels above it.
    this.drawText(text, xStart - (paintText.measureText(text) / 2) , yStart - 100, paintText)
    if (editState) {
        // draw start control
        drawControlButton(xStart, yStart, paint, deleteState)
        // draw center control
        drawControlButton(xCenter, yCenter, paint, deleteState)
        // draw end control
        drawControlButton(xEnd, yEnd, paint, deleteState)
    }
}

/**
 * Fills a black disc, then draws the same circle again with the figure's paint. The paint's style
 * decides whether the disc keeps a coloured outline or is covered.
 */
private fun Canvas.drawControlButton(xPoint: Float, yPoint: Float, paint: Paint, deleteState: Boolean) {
    val paintCircle = Paint()
    paintCircle.color = Color.BLACK
    paintCircle.style = Paint.Style.FILL
    this.drawCircle(xPoint, yPoint, ARC_CONTROL_RADIUS, paintCircle)
    this.drawCircle(xPoint, yPoint, ARC_CONTROL_RADIUS, paint)
    if (deleteState) {
        // The offset is sin(45°) times the radius, about 10.6, which puts the cross ends on the
        // circle's diagonals so the cross fits inside the handle.
        val yStart = yPoint - (sin(Math.PI / 4).toFloat() * ARC_CONTROL_RADIUS)
        val yEnd =  yPoint + (sin(Math.PI / 4).toFloat() * ARC_CONTROL_RADIUS)
        this.drawLine((xPoint - (sin(Math.PI / 4).toFloat() * ARC_CONTROL_RADIUS)), yStart,
            (xPoint + (sin(Math.PI / 4).toFloat() * ARC_CONTROL_RADIUS)), yEnd,
            paint)
        this.drawLine((xPoint - (sin(Math.PI / 4).toFloat() * ARC_CONTROL_RADIUS)), yEnd,
            (xPoint + (sin(Math.PI / 4).toFloat() * ARC_CONTROL_RADIUS)), yStart,
            paint)
    }
}

private const val ARC_CONTROL_RADIUS = 15F
private const val ARC_DEFAULT_RADIUS = 50

/**
 * Returns the direction from the first point to the second in canvas degrees, clockwise from the
 * positive x axis. asin gives -90..90 from the vertical offset alone, and the x comparison picks
 * the half. A point to the right at the same height gives 360, directly above gives 270, to the
 * left gives 180 and directly below gives 450, so results fall in 90..450. Equal points divide 0
 * by 0 and give NaN.
 */
private fun getAngle(xCenter: Float, yCenter: Float, xPoint: Float, yPoint: Float): Float {
    val angle = Math.toDegrees(
        asin(
            (yCenter - yPoint).toDouble() / sqrt((yCenter - yPoint).toDouble().pow(2.0) + (xCenter - xPoint).toDouble().pow(2.0))
        )
    ).toFloat()
    return if (xCenter > xPoint) angle + 180 else 360- angle
}

private fun getCircleRadius(xStart: Float, xEnd: Float, yStart: Float, yEnd: Float): Float {
    return Math.sqrt(Math.pow((xStart - xEnd).toDouble(), 2.toDouble()) + Math.pow((yStart - yEnd).toDouble(), 2.toDouble())).toFloat()
}

/**
 * Straight segments join the points in list order. A single point gives a path with no segments,
 * and an empty list throws.
 */
private fun getPath(pointList: List<Point>): Path {
    val path = Path()
    path.moveTo(pointList[0].x.toFloat(), pointList[0].y.toFloat())
    for (i in 1 until pointList.size) {
        path.lineTo(pointList[i].x.toFloat(), pointList[i].y.toFloat())
    }
    return path
}
