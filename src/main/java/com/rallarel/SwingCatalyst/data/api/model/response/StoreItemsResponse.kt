/*
 * Gson fills this class from a paged JSON response of store items, and convert hands the items and
 * their Count, Offset and Limit values to a ListOf.
 */
package com.rallarel.SwingCatalyst.data.api.model.response

import com.google.gson.annotations.SerializedName
import com.rallarel.SwingCatalyst.data.api.model.base.StoreItem
import com.rallarel.SwingCatalyst.data.tools.Converter
import com.rallarel.SwingCatalyst.domain.model.ListOf

data class StoreItemsResponse (

    @SerializedName("Data")
    var storeItems: ArrayList<StoreItem>,
    @SerializedName("Count")
    var count: Int,
    @SerializedName("Offset")
    var offset: Int,
    @SerializedName("Limit")
    var limit: Int

): Converter<ListOf<StoreItem>>{

    override fun convert(): ListOf<StoreItem> {
        // The storeItems list is passed on as is, with no per-item mapping.
        return ListOf(storeItems, count, offset, limit)
    }
}
