package com.rallarel.SwingCatalyst.domain.model

import java.io.Serializable

/**
 * When set, createdBy and user are serialized too, so User must be Serializable.
 */
data class Relation(
    var userId: Long = 0,
    var userFirstName: String? = null,
    var userLastName: String? = null,
    var createdByUserId: Int = 0,
    var recordingId: Int = 0,
    var roleType: Int = 0,
    var createdBy: User? = null,
    var user: User? = null,
) : Serializable
