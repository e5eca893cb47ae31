/*
 * Serializable flags for delete, edit and share rights, all granted by default.
 */
package com.rallarel.SwingCatalyst.domain.model

import java.io.Serializable

data class Permission(
    var canDelete: Boolean = true,
    var canEdit: Boolean = true,
    var canShare: Boolean = true
) : Serializable
