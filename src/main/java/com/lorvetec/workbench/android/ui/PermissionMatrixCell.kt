/*
 * Draws one card of a role permission matrix: the permission's label above a row of pill switches,
 * one per role row. PermissionMatrixCard resolves each row's role name and passes it, the
 * permission key and the row's flag down to PermissionMatrixCell, which only reports the tapped
 * role. The card turns that tap into a copy of the row with enabled flipped and hands it to
 * onRowUpdated. Neither function holds state, so a switch moves only after the caller stores the
 * new row and recomposes with it.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuRolePermissionDTO

/**
 * Draws a role caption above a pill switch. When enabled, the switch is filled with the primary
 * color and its knob sits at the end. The test tag joins the permission label and the role.
 */
@Composable
private fun PermissionMatrixCell(
    role: String,
    permissionKey: String,
    enabled: Boolean,
    onToggle: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 2.dp, vertical = 5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            role,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            color = if (role == "管理员") hopuPrimary else hopuWarmGray,
        )
        // The administrator column is shown but cannot be toggled.
        Surface(
            onClick = { onToggle(role) },
            enabled = role != "管理员",
            modifier = Modifier
                .size(width = 34.dp, height = 19.dp)
                .alpha(if (role == "管理员") 0.55f else 1f)
                .testTag("permissionSwitch.${permissionLabel(permissionKey)}.$role.button"),
            shape = CircleShape,
            color = if (enabled) hopuPrimary else Color.Black.copy(alpha = 0.16f),
        ) {
            // The knob is 13dp with 3dp padding on each side, so it spans 19dp, the full pill
            // height. It therefore slides 15dp across the 34dp width between off and on.
            Box(contentAlignment = if (enabled) Alignment.CenterEnd else Alignment.CenterStart) {
                Box(
                    modifier = Modifier
                        .padding(3.dp)
                        .size(13.dp)
                        .background(Color.White, CircleShape),
                )
            }
        }
    }
}

/**
 * One permission of the matrix: its module name and a switch per role that has a row for it. A
 * switch hands the row back flipped.
 */
@Composable
internal fun PermissionMatrixCard(
    permissionKey: String,
    rows: List<HopuRolePermissionDTO>,
    onRowUpdated: (HopuRolePermissionDTO) -> Unit,
) {
    Surface(shape = RoundedCornerShape(13.dp), color = hopuBackground, modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                permissionLabel(permissionKey),
                color = hopuInk,
                fontWeight = FontWeight.SemiBold,
                style = hopuFontFootnote,
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                rows.forEach { row ->
                    val role = canonicalStaffRole(row.role ?: row.roleKey)
                    PermissionMatrixCell(role, permissionKey, row.enabled) {
                        // The row is not changed in place: an enabled row comes back as a copy
                        // with enabled false, and a disabled row comes back enabled.
                        onRowUpdated(row.copy(enabled = !row.enabled))
                    }
                }
            }
        }
    }
}
