package com.rallarel.SwingCatalyst.data.api.model.response

import com.google.gson.annotations.SerializedName
import com.rallarel.SwingCatalyst.data.api.model.base.UserModel
import com.rallarel.SwingCatalyst.data.tools.Converter
import com.rallarel.SwingCatalyst.domain.model.ListOf

data class UserListResponse (

    @SerializedName("Data")
    var data: List<UserModel>,
    @SerializedName("Count")
    var count: Int,
    @SerializedName("Offset")
    var offset: Int,
    @SerializedName("Limit")
    var limit: Int

):Converter<ListOf<com.rallarel.SwingCatalyst.domain.model.User>> {

    override fun convert(): ListOf<com.rallarel.SwingCatalyst.domain.model.User> {
        // Each UserModel becomes a User through toUser, in order. An empty Data list yields an
        // empty ListOf that still carries the paging values.
        val list: List<com.rallarel.SwingCatalyst.domain.model.User> = data.map { it.toUser() }
        return ListOf(list, count, offset, limit)
    }
}
