/*
 * Picks the save-button label from two shared flags, checking saving before unsaved changes.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PermissionsSaveLabel(
    private val permissionsSaving: MutableState<Boolean>,
    private val permissionsDirty: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Label() {
        // For example, saving=true with dirty=true still shows "保存中", because the saving check
        // comes first.
        Text(if (permissionsSaving.value) "保存中" else if (permissionsDirty.value) "保存配置" else "已保存", style = MaterialTheme.typography.labelMedium)
    }
}
