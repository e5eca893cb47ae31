/*
 * Maps one page of inbox messages from JSON and turns it into the domain ListOf<Message>,
 * converting each MessageModel and keeping the paging counters and unread total.
 */
package com.rallarel.SwingCatalyst.data.api.model.response

import com.google.gson.annotations.SerializedName
import com.rallarel.SwingCatalyst.data.api.model.base.MessageModel
import com.rallarel.SwingCatalyst.data.tools.Converter
import com.rallarel.SwingCatalyst.domain.model.ListOf
import com.rallarel.SwingCatalyst.domain.model.Message

data class InboxResponse(
        @SerializedName("TotalUnreadMessages") var totalUnreadMessages: Int,
        @SerializedName("Data") var messages: List<MessageModel>,
        @SerializedName("Count") var count: Int,
        @SerializedName("Offset") var offset: Int,
        @SerializedName("Limit") var limit: Int) : Converter<ListOf<Message>> {

    override fun convert(): ListOf<Message> {
        // Arguments are positional and the four counters are all Int, so a swapped order would
        // still compile. An empty Data list gives an empty list with the counters kept.
        return ListOf(messages.map { it.convert() }, count, offset, limit, totalUnreadMessages)
    }

}
