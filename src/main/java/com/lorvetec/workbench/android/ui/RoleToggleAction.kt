/*
 * Flips one permission for one role in the shared list and sets the dirty flag read by the save
 * label and the save action.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuRolePermissionDTO

internal class RoleToggleAction(
    private val permissions: MutableState<List<HopuRolePermissionDTO>>,
    private val permissionKey: String,
    private val permissionsDirty: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(role: String) {
        // Rows for the "管理员" role are never toggled and do not mark changes.
        if (role != "管理员") {
            permissions.value = permissions.value.map { item ->
                if ((item.permKey ?: item.menuKey) != permissionKey || canonicalStaffRole(item.role ?: item.roleKey) != role) item
                else item.copy(enabled = !item.enabled)
            }
            permissionsDirty.value = true
        }
    }
}
