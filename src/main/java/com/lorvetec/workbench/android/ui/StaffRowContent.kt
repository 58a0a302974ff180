package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lorvetec.workbench.android.api.HopuStaffDTO

/**
 * One staff member: avatar, name and role, phone, status, and the delete button where allowed.
 * Tapping the row opens the editor when [canToggle].
 */
@Composable
internal fun StaffRowContent(
    row: HopuStaffDTO,
    canToggle: Boolean,
    canDelete: Boolean,
    selected: MutableState<HopuStaffDTO?>,
    pendingDelete: MutableState<HopuStaffDTO?>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = canToggle, onClick = SelectStaffAction(row, selected))
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag("staff.row.${row.phone}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // An uploaded avatar shows its image, otherwise the name's first character.
        Box(
            Modifier.size(38.dp).clip(CircleShape).background(hopuPrimary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            if (!row.avatarUrl.isNullOrBlank()) {
                AsyncImage(
                    model = row.avatarUrl,
                    contentDescription = "头像",
                    modifier = Modifier.fillMaxSize().testTag("staff.avatar.${row.phone}"),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text(
                    row.name.take(1),
                    color = hopuPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = hopuFontSubheadline,
                )
            }
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(row.name, color = hopuInk, fontWeight = FontWeight.SemiBold, style = hopuFontSubheadline)
                Text(canonicalStaffRole(row.role), color = staffRoleTint(row.role), style = hopuFontCaption)
            }
            Text(row.phone, color = hopuWarmGray, style = hopuFontFootnote)
        }
        Text(
            if (row.active) "启用" else "停用",
            color = if (row.active) hopuPrimary else hopuWarmGrayDeep,
            style = hopuFontCaption,
        )
        if (canDelete) {
            HopuCircularDeleteButton(
                onClick = { pendingDelete.value = row },
                modifier = Modifier.testTag("staff.delete.${row.phone}"),
                contentDescription = "删除员工",
                buttonSize = 30.dp,
                iconSize = 15.dp,
            )
        }
    }
}
