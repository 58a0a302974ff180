/*
 * Saves the edited permission rows through the session API in a coroutine and replaces the shared
 * list with the normalized reply. The saving flag blocks repeat saves and is cleared in the
 * finally block.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuRolePermissionDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SavePermissionsAction(
    private val scope: CoroutineScope,
    private val permissionsSaving: MutableState<Boolean>,
    private val permissionsDirty: MutableState<Boolean>,
    private val session: AppSession,
    private val permissions: MutableState<List<HopuRolePermissionDTO>>,
    private val actionMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Does nothing while a save is running or when nothing has changed.
        if (!permissionsSaving.value && permissionsDirty.value) {
            permissionsSaving.value = true
            scope.launch {
                try {
                    runCatching {
                        // Sends only rows whose key (permKey, else menuKey) is in
                        // systemMenuPermissionKeys.
                        session.api.saveRolePermissions(permissions.value.filter { it.permKey ?: it.menuKey in systemMenuPermissionKeys })
                    }.onSuccess {
                        permissions.value = normalizedPermissionRows(it)
                        // Dirty is cleared only on success, so a failed save can be retried.
                        permissionsDirty.value = false
                        actionMessage.value = "权限配置已保存"
                    }.onFailure {
                        actionMessage.value = it.message?.takeIf(String::isNotBlank) ?: "权限配置保存失败"
                    }
                } finally {
                    permissionsSaving.value = false
                }
            }
        }
    }
}
