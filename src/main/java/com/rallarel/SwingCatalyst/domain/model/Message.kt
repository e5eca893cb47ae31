/*
 * Carries one message's data between users; being Serializable, it needs User and Swing to be
 * serializable too.
 */
package com.rallarel.SwingCatalyst.domain.model

import java.io.Serializable

/**
 * recipient, sender, attachedRecordingSummary, messageType and storeItemId lack defaults, so every
 * caller must pass them.
 */
data class Message(
    var messageId: Long = 0,
    var attachedRecordingId: Long = 0,
    var markedAsReadByRecipient: Boolean = false,
    var message: String? = null,
    var status: Int = 0,
    var sent: String? = null,
    var recipient: User?,
    var sender: User?,
    var attachedRecordingSummary: Swing?,
    var messageType: Int,
    var externalLink: String? = null,
    var storeItemId: Long,
    var title: String? = null
) : Serializable
