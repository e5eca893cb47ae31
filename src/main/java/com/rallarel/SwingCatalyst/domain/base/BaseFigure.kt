/*
 * Lets a figure cross a Parcel without any state, since writing stores nothing and reading always
 * builds a new, empty BaseFigure.
 */
package com.rallarel.SwingCatalyst.domain.base

import android.os.Parcel
import android.os.Parcelable

open class BaseFigure : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {}
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BaseFigure> {
        /**
         * Returns a plain BaseFigure whatever subclass was written.
         */
        override fun createFromParcel(parcel: Parcel): BaseFigure {
            return BaseFigure()
        }

        override fun newArray(size: Int): Array<BaseFigure?> {
            return arrayOfNulls<BaseFigure>(size)
        }
    }
}
