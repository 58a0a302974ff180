/*
 * Renders a permission-editing panel: a header row with a save button, then one matrix card per
 * menu key grouped under section titles, then a fixed footer notice. All state lives in
 * MutableState objects owned by the caller. Cards report edits through a callback that replaces
 * the matching row in the list and sets the dirty flag. The save button sends the whole list
 * through the session API on the given coroutine scope; on success the returned list replaces the
 * local one and clears the dirty flag. The saving flag blocks a second save while one is running.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.HourglassEmpty
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetec.workbench.android.api.HopuRolePermissionDTO
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.SystemPermissionsContent(
    permissionsDirtyState: MutableState<Boolean>,
    permissionsSavingState: MutableState<Boolean>,
    scope: CoroutineScope,
    session: AppSession,
    permissionsState: MutableState<List<HopuRolePermissionDTO>>,
    actionMessageState: MutableState<String>,
) {
    // These delegates read and write the caller's states directly, so each write here recomposes
    // the caller and the values outlive this composable's own recompositions.
    var permissionsDirty by permissionsDirtyState
    var permissionsSaving by permissionsSavingState
    var permissions by permissionsState
    var actionMessage by actionMessageState
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Surface(modifier = Modifier
                .size(28.dp)
                .testTag("permission.header.icon"), shape = RoundedCornerShape(8.dp), color = hopuPrimary) {
                // A null contentDescription leaves the icon out of accessibility; the title text
                // beside it carries the meaning.
                Icon(imageVector = Icons.Rounded.AdminPanelSettings, contentDescription = null, tint = Color.White, modifier = Modifier
                    .fillMaxSize()
                    .padding(5.dp))
            }
            Spacer(modifier = Modifier.width(9.dp))
            // The weight takes the remaining width, which pushes the save button to the end of the
            // row.
            Text(text = "\u6743\u9650\u7ba1\u7406", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // The button is enabled only with unsaved edits and no save running. For example,
            // dirty=true and saving=false enables it, while saving=true disables it whatever the
            // dirty flag is.
            val hasChanges = permissionsDirty && !permissionsSaving
            Button(onClick = {
                if (!permissionsSaving) {
                    permissionsSaving = true
                    scope.launch {
                            // The entire list is sent, not only the changed rows. Any exception
                            // thrown by the call is caught here instead of escaping the coroutine.
                            runCatching { session.api.saveRolePermissions(permissions) }
                                .onSuccess {
                                    // The list returned by the call becomes the displayed list.
                                    permissions = it
                                    permissionsDirty = false
                                }
                                .onFailure {
                                    // The dirty flag stays set on failure, so the button remains
                                    // enabled for a retry; the exception is not logged or shown,
                                    // only a fixed "save failed, retry" message is set.
                                    actionMessage = "\u4fdd\u5b58\u6743\u9650\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5"
                                }
                            // Runs after either outcome, so the button re-enables and its label
                            // leaves the saving state on success and on failure alike.
                            permissionsSaving = false
                    }
                }
            }, modifier = Modifier
                .height(30.dp)
                .testTag("permission.save.button"), enabled = hasChanges, shape = RoundedCornerShape(50), colors = ButtonDefaults.buttonColors(containerColor = if (permissionsDirty) hopuPrimary else hopuWarmGray.copy(alpha = 0.55f)), contentPadding = PaddingValues(horizontal = 11.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // Same condition as hasChanges; the icon and label are white only while the
                    // button is enabled and warm gray otherwise.
                    val btnHasChanges = permissionsDirty && !permissionsSaving
                    // The hourglass icon and the alternate label show while the save is in flight.
                    Icon(if (permissionsSaving) Icons.Rounded.HourglassEmpty else Icons.Rounded.Check, null, modifier = Modifier.size(14.dp), tint = if (btnHasChanges) Color.White else hopuWarmGray)
                    Text(text = if (permissionsSaving) "\u4fdd\u5b58\u4e2d\u2026" else "\u4fdd\u5b58", fontSize = 11.sp, color = if (btnHasChanges) Color.White else hopuWarmGray, fontWeight = FontWeight.Bold)
                }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each group destructures into a section title and its list of menu keys; groups and
            // keys render in their stored order.
            systemPermissionGroups.forEach { (sectionTitle, sectionMenuKeys) ->
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(text = sectionTitle, color = MaterialTheme.colorScheme.secondary, fontWeight = FontWeight.SemiBold)
                    // Rows follow the order of staffRoleOptions. A row matches when its permKey,
                    // or its menuKey if permKey is null, equals this key, and its role, or its
                    // roleKey if role is null, canonicalizes to the role. Only the first match per
                    // role is used and roles with no match are dropped, so three roles with two
                    // matching rows give a card with two rows.
                    sectionMenuKeys.forEach { menuKey ->
                        // One entry per staff role that has a permission row for this menu key
                        val matrixRows = staffRoleOptions.mapNotNull { role ->
                            permissions.find {
                                (it.permKey ?: it.menuKey) == menuKey && canonicalStaffRole(it.role ?: it.roleKey) == role
                            }
                        }
                        // Keyed on menuKey only, but the lambda reads the delegated state when it
                        // is called, so it always maps over the current list. The row with the
                        // updated key and role is replaced, and the list is marked dirty even if nothing
                        // changed.
                        val rowsUpdated = remember(menuKey) {
                            { updated: HopuRolePermissionDTO ->
                                permissions = permissions.map {
                                    if (it.permKey == updated.permKey && it.role == updated.role) updated else it
                                }
                                permissionsDirty = true
                                Unit
                            }
                        }
                        // Each card gets its menu key, the matched rows in role order and the
                        // update callback remembered for that key.
                        PermissionMatrixCard(menuKey, matrixRows, rowsUpdated)
                    }
                }
            }
        }
        // A fixed notice, tagged for UI tests, shown below all sections whatever the save state.
        Text(text = "\u7ba1\u7406\u5458\u9ed8\u8ba4\u62e5\u6709\u5168\u90e8\u83dc\u5355\u6743\u9650\uff0c\u4e0d\u53ef\u5173\u95ed\u3002\u4fee\u6539\u540e\u70b9\u51fb\u4fdd\u5b58\u914d\u7f6e\u5199\u5165\u540e\u53f0\u3002", modifier = Modifier
            .fillMaxWidth()
            .testTag("permission.adminNotice.bottom"), color = hopuWarmGray, style = MaterialTheme.typography.labelSmall)
    }
}
