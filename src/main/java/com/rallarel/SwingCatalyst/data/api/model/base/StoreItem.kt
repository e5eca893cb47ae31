/*
 * Holds one store product as decoded from JSON by Gson: its name, ids, category, price, thumbnails
 * and banner images, plus an attached swing recording, a player profile and whether it is already
 * purchased.
 */
package com.rallarel.SwingCatalyst.data.api.model.base

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor; when a JSON
 * key is absent, the field keeps its default of null, zero or false.
 */
data class StoreItem(
    @SerializedName(("Name")) var name: String? = null,
    @SerializedName(("ID")) var id: Int = 0,
    @SerializedName(("AppleProductIdentifier")) var appleProductIdentifier: String? = null,
    @SerializedName(("Category")) var category: Int = 0,
    @SerializedName(("Price")) var price: Float = 0f,
    @SerializedName(("Thumbnail")) var thumbnail: String? = null,
    @SerializedName(("ProductThumbnail")) var productThumbnail: String? = null,
    @SerializedName(("ProductBannerThumbnail")) var productBannerThumbnail: List<ThumbnailModel>? = null,
    @SerializedName(("Recording")) var recording: SwingModel? = null,
    @SerializedName(("PlayerProfileDto")) var playerProfileDto: UserModel? = null,

    @SerializedName("IsAlreadyPurchased")
    var isAlreadyPurchased: Boolean = false
) : Serializable
