/*
 * Describes one user's relation to a recording: the user's names, the creator, and a role code.
 * toRelation copies it into the domain Relation, converting the nested creator and user models
 * along the way.
 */
package com.rallarel.SwingCatalyst.data.api.model.base

import com.google.gson.annotations.SerializedName
import com.rallarel.SwingCatalyst.domain.model.Relation
import java.io.Serializable

data class RelationModel(
    @SerializedName("UserId") var userId: Long = 0L,
    @SerializedName("UserFirstName") var userFirstName: String? = null,
    @SerializedName("UserLastName") var userLastName: String? = null,
    @SerializedName("CreatedByUserId") var createdByUserId: Int = 0,
    @SerializedName("RecordingId") var recordingId: Int = 0,
    @SerializedName("RoleType") var roleType: Int = 0,
    @SerializedName("CreatedBy") var createdBy: UserModel? = null,
    @SerializedName("User") var user: UserModel? = null
) : Serializable {
    /**
     * Nested createdBy and user are converted with toUser only when present and otherwise stay
     * null. Every other field is copied as it is.
     */
    fun toRelation(): Relation {
        return Relation(
            userId = userId,
            userFirstName = userFirstName,
            userLastName = userLastName,
            createdByUserId = createdByUserId,
            recordingId = recordingId,
            roleType = roleType,
            createdBy = createdBy?.toUser(),
            user = user?.toUser()
        )
    }
}
