/*
 * Figure holding a point list, an integer colour and a deletion flag, extending BaseFigure.
 */
package com.rallarel.SwingCatalyst.domain.model.draw

import android.graphics.Point
import android.os.Parcelable

import com.rallarel.SwingCatalyst.domain.base.BaseFigure
import kotlinx.android.parcel.Parcelize

@Parcelize
data class AngleFigure (

    var pointList:List<Point>,
    var color: Int,
    var deleteState:Boolean

) : BaseFigure(), Parcelable
