/*
 * Describes one message as the API sends it, with each field read from the capitalised JSON key
 * named in its annotation. convert() turns it into the domain Message. Nested sender, recipient
 * and recording models are converted through their own mappers along the way.
 */
package com.rallarel.SwingCatalyst.data.api.model.base

import com.google.gson.annotations.SerializedName
import com.rallarel.SwingCatalyst.data.tools.Converter
import com.rallarel.SwingCatalyst.domain.model.Message

data class MessageModel(
    @SerializedName("Id") var id: Long = 0L,
    @SerializedName("AttachedRecordingId") var attachedRecordingId: Long = 0L,
    @SerializedName("MarkedAsReadByRecipient") var markedAsReadByRecipient: Boolean = false,
    @SerializedName("Message") var message: String? = null,
    @SerializedName("Status") var status: Int = 0,
    @SerializedName("Sent") var sent: String? = null,
    @SerializedName("Recipient") var recipient: UserModel?,
    @SerializedName("Sender") var sender: UserModel?,
    @SerializedName("AttachedRecordingSummary") var attachedRecordingSummary: SwingModel? = null,
    @SerializedName("MessageType") var messageType: Int = 0,
    @SerializedName("ExternalLink") var externalLink: String? = null,
    @SerializedName("StoreItemId") var storeItemId: Long = 0L,
    @SerializedName("Title") var title: String? = null,
) : Converter<Message> {
    /**
     * Copies every field unchanged except that id becomes messageId. Nested user and recording
     * models are converted only when present, and a null one stays null in the Message.
     */
    override fun convert(): Message {
        return Message(
            messageId = id,
            attachedRecordingId = attachedRecordingId,
            markedAsReadByRecipient = markedAsReadByRecipient,
            message = message,
            status = status,
            sent = sent,
            recipient = recipient?.toUser(),
            sender = sender?.toUser(),
            attachedRecordingSummary = attachedRecordingSummary?.toSwing(),
            messageType = messageType,
            externalLink = externalLink,
            storeItemId = storeItemId,
            title = title
        )
    }
}
