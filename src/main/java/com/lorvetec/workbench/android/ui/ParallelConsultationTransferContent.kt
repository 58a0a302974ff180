/*
 * Builds the panel for reassigning a consultation task, with one full-width button per staff
 * member and a cancel button at the bottom. Selecting a staff member passes that member's id to
 * onSelect, and cancelling calls onDismiss. Both callbacks are left to the caller to act on. While
 * working is true, every button is disabled, so no second choice or dismissal can start.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuStaffDTO

@Composable
fun ParallelConsultationTransferContent(
    staff: List<HopuStaffDTO>,
    working: Boolean,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("改派咨询任务", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // An empty list shows only this notice. The cancel button below still appears, so the
        // panel can always be closed.
        if (staff.isEmpty()) {
            Text("暂无可用咨询师", color = hopuWarmGray)
        }
        // Buttons follow the list order. Each test tag is built from the staff id, so two entries
        // with the same id share one tag.
        staff.forEach { target ->
            OutlinedButton(
                onClick = { onSelect(target.id) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("task.parallelConsultation.transfer.${target.id}"),
                enabled = !working,
            ) {
                ParallelConsultationTransferItemContent(target)
            }
        }
        // Cancel is disabled together with the staff buttons while working is true.
        TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth(), enabled = !working) {
            Text("取消")
        }
    }
}

/** One staff member of the transfer list: the avatar, the name and the role. */
@Composable
private fun ParallelConsultationTransferItemContent(target: HopuStaffDTO) {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        Avatar(target.name)
        // The weight gives the name all width left over after the avatar and role. Long names
        // shrink while the role stays at the row's end.
        Text(target.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
        Text(target.role, color = hopuWarmGray)
    }
}
