/*
 * Wraps role permission records in one JSON object under the key permissions.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuRolePermissionSaveDTO(
    val permissions: List<HopuRolePermissionDTO>,
)
