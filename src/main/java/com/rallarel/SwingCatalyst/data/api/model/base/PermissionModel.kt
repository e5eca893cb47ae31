/*
 * Carries the delete, edit and share flags for an item and maps them to the domain Permission.
 */
package com.rallarel.SwingCatalyst.data.api.model.base

import com.google.gson.annotations.SerializedName
import com.rallarel.SwingCatalyst.domain.model.Permission
import java.io.Serializable

data class PermissionModel(
    @SerializedName("CanDelete") var canDelete: Boolean = false,
    @SerializedName("CanEdit") var canEdit: Boolean = false,
    @SerializedName("CanShare") var canShare: Boolean = false,
) : Serializable {
    /**
     * Copies each flag one to one, so a flag missing from the JSON arrives as false.
     */
    fun toPermission(): Permission {
        return Permission(
            canDelete = canDelete,
            canEdit = canEdit,
            canShare = canShare
        )
    }
}
