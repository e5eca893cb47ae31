/*
 * Maps an email entry from the API to the domain Email. Address and type default to empty strings
 * rather than null.
 */
package com.rallarel.SwingCatalyst.data.api.model.base

import com.google.gson.annotations.SerializedName
import com.rallarel.SwingCatalyst.domain.model.Email
import java.io.Serializable

data class EmailModel(
    @SerializedName("Address") var address: String = "",
    @SerializedName("Type") var type: String = "") : Serializable {

    fun toEmail(): Email {
        return Email(address = address, type = type)
    }
}
