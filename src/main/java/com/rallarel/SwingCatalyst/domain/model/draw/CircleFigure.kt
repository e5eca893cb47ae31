/*
 * Figure set by a start and end point, with an integer colour and a deletion flag.
 */
package com.rallarel.SwingCatalyst.domain.model.draw

import android.graphics.Point
import android.os.Parcelable

import com.rallarel.SwingCatalyst.domain.base.BaseFigure
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CircleFigure (

    var pointStart: Point,
    var pointEnd:Point,
    var color: Int,
    var deleteState:Boolean

) : BaseFigure(), Parcelable
