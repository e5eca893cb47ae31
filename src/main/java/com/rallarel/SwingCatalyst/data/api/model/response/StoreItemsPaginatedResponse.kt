/*
 * Holds the store items page found under the AvailableForPurchasePaginated key of a response.
 */
package com.rallarel.SwingCatalyst.data.api.model.response

import com.google.gson.annotations.SerializedName

data class StoreItemsPaginatedResponse(
    @SerializedName("AvailableForPurchasePaginated")
    var response: StoreItemsResponse
)
