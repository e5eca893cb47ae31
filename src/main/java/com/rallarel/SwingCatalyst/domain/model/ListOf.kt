/*
 * Generic page of results as Gson reads it, with items under Data plus Count, Offset, Limit and
 * TotalUnreadMessages, each defaulting to zero.
 */
package com.rallarel.SwingCatalyst.domain.model

import com.google.gson.annotations.SerializedName

data class ListOf<T>(
        @SerializedName("Data")
        var data: List<T>,
        @SerializedName("Count")
        var count: Int = 0,
        @SerializedName("Offset")
        var offset: Int = 0,
        @SerializedName("Limit")
        var limit: Int = 0,
        @SerializedName("TotalUnreadMessages")
        var totalUnreadMessages: Int = 0
)
