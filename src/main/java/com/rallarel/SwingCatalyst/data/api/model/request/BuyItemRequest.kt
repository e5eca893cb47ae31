/*
 * Gson request body sending a product id and its receipt data.
 */
package com.rallarel.SwingCatalyst.data.api.model.request

import com.google.gson.annotations.SerializedName

class BuyItemRequest(
    @SerializedName("ProductId") val id: String,
    @SerializedName("ReceiptData") val data: String
)
