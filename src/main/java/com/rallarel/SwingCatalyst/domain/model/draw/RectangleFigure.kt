/*
 * A parcelable rectangle figure defined by start and end points, a color value and a delete flag.
 */
package com.rallarel.SwingCatalyst.domain.model.draw

import android.graphics.Point
import android.os.Parcelable

import com.rallarel.SwingCatalyst.domain.base.BaseFigure

import kotlinx.android.parcel.Parcelize

@Parcelize
data class RectangleFigure(
    var pointStart: Point,
    var pointEnd: Point,
    var color: Int,
    var deleteState: Boolean
) : BaseFigure(), Parcelable
