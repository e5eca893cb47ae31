/*
 * Figure between two points with an integer colour and a deletion flag, the same fields as
 * CircleFigure.
 */
package com.rallarel.SwingCatalyst.domain.model.draw

import android.graphics.Point
import android.os.Parcelable

import com.rallarel.SwingCatalyst.domain.base.BaseFigure
import kotlinx.android.parcel.Parcelize

/**
 * As a data class, its equality compares both points, the colour and the deletion flag.
 */
@Parcelize
data class LineFigure (

    var pointStart: Point,
    var pointEnd:Point,
    var color: Int,
    var deleteState:Boolean

) : BaseFigure(), Parcelable
