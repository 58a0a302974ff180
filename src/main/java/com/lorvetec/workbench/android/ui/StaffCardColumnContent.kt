/*
 * Builds the staff card body: a header row with icon, title and add button, then one rounded
 * surface per staff entry. It holds five state holders owned by its caller. The add button writes
 * showCreate through ShowCreateDialogAction. Each entry gets permission flags computed against the
 * signed-in session user, plus the selected and pendingDelete holders for the row to write into.
 * Because staff.value is read during composition, assigning a new list to that holder redraws the
 * rows.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetec.workbench.android.api.HopuStaffDTO
import com.lorvetec.workbench.android.session.AppSession

internal class StaffCardColumnContent(
    private val showCreate: MutableState<Boolean>,
    private val staff: MutableState<List<HopuStaffDTO>>,
    private val session: AppSession,
    private val selected: MutableState<HopuStaffDTO?>,
    private val pendingDelete: MutableState<HopuStaffDTO?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        
                // The 12dp spacing separates the header from the first row and each row from the
                // next.
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Surface(
                            modifier = Modifier.size(28.dp).testTag("staff.header.icon"),
                            shape = RoundedCornerShape(8.dp),
                            color = hopuPrimary,
                            content = { HopuIcon(IosSymbols.Groups, null, Modifier.padding(5.dp), Color.White) },
                        )
                        Spacer(modifier = Modifier.width(9.dp))
                        // The weight of 1 lets the title take all width left after the icon,
                        // spacer and button, which pushes the button to the right edge.
                        Text(
                            modifier = Modifier.weight(1f),
                            text = "员工管理",
                            lineHeight = 20.sp,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            color = hopuInk,
                        )
                        Button(
                            onClick = ShowCreateDialogAction(showCreate),
                            modifier = Modifier.height(30.dp).testTag("staff.add.button"),
                            shape = RoundedCornerShape(50),
                            colors = ButtonDefaults.buttonColors(containerColor = hopuPrimary),
                            contentPadding = PaddingValues(horizontal = 11.dp),
                            content = { Text("新增员工", fontSize = 12.sp, fontWeight = FontWeight.Bold) },
                        )
                    }
                    // Rows follow the list order. An empty list leaves only the header.
                    for (dto in staff.value) {
                        // A tenant admin can only be toggled by itself; the signed-in user and admins cannot be deleted.
                        val canEdit = if (dto.isTenantAdmin == true) dto.id == session.user?.id else true
                        // Example with the signed-in user id 5: a non-admin with id 7 gives true,
                        // a non-admin with id 5 gives false, and an admin always gives false.
                        val canDelete = if (dto.isTenantAdmin != true) dto.id != session.user?.id else false
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(13.dp),
                            color = hopuBackground,
                            content = {
                                StaffRowContent(row = dto, canToggle = canEdit, canDelete = canDelete, selected = selected, pendingDelete = pendingDelete)
                            },
                        )
                    }
                }
            
    }
}
