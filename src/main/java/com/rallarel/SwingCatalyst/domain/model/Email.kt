/*
 * Stores an email address and its type, both defaulting to empty strings, and converts them into
 * an EmailModel.
 */
package com.rallarel.SwingCatalyst.domain.model

import com.rallarel.SwingCatalyst.data.api.model.base.EmailModel

import java.io.Serializable

data class Email(
        var address: String = "",
        var type: String = ""
) : Serializable {
    fun toEmailModel(): EmailModel {
        return EmailModel(address, type)
    }
}
