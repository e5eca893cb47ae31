/*
 * Gson fills this class from a paged JSON response of swings, and convert turns it into a ListOf
 * of domain Swing objects with the same paging values.
 */
package com.rallarel.SwingCatalyst.data.api.model.response

import com.google.gson.annotations.SerializedName
import com.rallarel.SwingCatalyst.data.api.model.base.SwingModel
import com.rallarel.SwingCatalyst.data.tools.Converter
import com.rallarel.SwingCatalyst.domain.model.ListOf
import com.rallarel.SwingCatalyst.domain.model.Swing

data class SwingListResponse(

    @SerializedName("Data")
    var swings: ArrayList<SwingModel>,
    @SerializedName("Count")
    var count: Int,
    @SerializedName("Offset")
    var offset: Int,
    @SerializedName("Limit")
    var limit: Int
): Converter<ListOf<Swing>>{

    override fun convert(): ListOf<Swing> {
        // Each SwingModel becomes a Swing through toSwing, in order; an empty Data list gives an
        // empty ListOf.
        val list: List<Swing> = swings.map { it.toSwing() }
        return ListOf(list, count, offset, limit)
    }
}
