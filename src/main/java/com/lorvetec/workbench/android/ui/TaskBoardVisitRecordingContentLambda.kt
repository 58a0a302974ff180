/*
 * Draws the header, filter controls and status area for the visit-recording flow details on the
 * task board. Every piece of state arrives as a `MutableState` or `MutableIntState` holder that
 * the caller owns. The section reads those holders while composing, so changes to them recompose
 * it. It hands `statusPickerVisible` and `flowsRetry` to `TaskBoardVisitStatusPickerOpener` and
 * `TaskBoardVisitFlowsRetry` to build click handlers. Below the header it shows at most one of
 * three things: an error with retry, a loading row, or an empty-result message.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetec.workbench.android.api.HopuVisitRecordingFlowDTO

/**
 * The holders are passed themselves, not their values, so the click handlers built from them can
 * write back to caller state.
 */
@Composable
internal fun VisitRecordingFlowSection(
    selectedMetricLabel: String?,
    filterActive: Boolean,
    onClearFilters: () -> Unit,
    statusPickerVisible: MutableState<Boolean>,
    statusLabel: String,
    flowsError: MutableState<String?>,
    flowsRetry: MutableIntState,
    flowsLoading: MutableState<Boolean>,
    flows: MutableState<List<HopuVisitRecordingFlowDTO>>,
) {
    // Header, optional metric caption and status message stack top to bottom, left-aligned, 6dp
    // apart.
    Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("就诊流程明细", modifier = Modifier.weight(1f), color = hopuInk, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.titleSmall)
            // The status chip shows the current `statusLabel`. Its tap handler is built from the
            // `statusPickerVisible` holder rather than a lambda written here.
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(hopuPrimary.copy(alpha = 0.1f))
                    .clickable(onClick = TaskBoardVisitStatusPickerOpener(statusPickerVisible))
                    .padding(horizontal = 10.dp, vertical = 6.dp)
                    .testTag("taskBoard.visit.statusFilter"),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(statusLabel, color = hopuPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                HopuIcon(IosSymbols.KeyboardArrowDown, null, Modifier.size(12.dp), hopuPrimary)
            }
            // The clear action stays visible but is inert and greyed when `filterActive` is false.
            // This keeps the header layout the same in both states.
            Text(
                "清除筛选",
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onClearFilters, enabled = filterActive)
                    .padding(horizontal = 8.dp, vertical = 6.dp)
                    .testTag("taskBoard.visit.clearFilters"),
                color = if (filterActive) hopuPrimary else hopuWarmGray,
                fontSize = 12.sp,
            )
        }
        // The caption appears only when a metric label is selected. A null label draws nothing.
        selectedMetricLabel?.let { label ->
            Text(
                "当前筛选：$label",
                color = hopuWarmGray,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.testTag("taskBoard.visit.selectedMetric"),
            )
        }
        when {
            // Branch order sets precedence: an error wins even while loading or with rows present.
            // `orEmpty` gives a non-null `String` from the nullable holder.
            flowsError.value != null -> VisitErrorInline("就诊流程明细加载失败，点击重试", flowsError.value.orEmpty(), TaskBoardVisitFlowsRetry(flowsRetry))
            // The spinner shows only while loading with no rows yet. A reload that already has
            // rows shows no spinner. If rows exist and there is no error, no branch matches and
            // nothing is drawn here.
            flowsLoading.value && flows.value.isEmpty() -> Row(Modifier.fillMaxWidth().padding(vertical = 26.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.size(8.dp))
                Text("正在加载就诊流程明细…", color = hopuWarmGray, style = MaterialTheme.typography.bodySmall)
            }
            // Empty results get different wording depending on whether a filter is active.
            flows.value.isEmpty() -> Text(
                if (filterActive) "当前筛选下没有就诊流程" else "当前时间范围内没有就诊流程",
                color = hopuWarmGray,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.fillMaxWidth().padding(vertical = 26.dp),
            )
        }
    }
}
