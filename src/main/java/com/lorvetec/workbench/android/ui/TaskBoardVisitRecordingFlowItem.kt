/*
 * Renders the visit recording flow section as a single LazyColumn item inside a full-width white
 * Surface. The card's corner shape is picked from the current error and flow-list state. The
 * filter values, callbacks and every state holder are then passed unchanged to
 * VisitRecordingFlowSection. Because the MutableState objects themselves are handed down, this
 * item and the section share the same error, loading, list, retry and picker state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.lorvetec.workbench.android.api.HopuVisitRecordingFlowDTO

// 就诊录音流程区块的 LazyColumn item 内容
internal class TaskBoardVisitRecordingFlowItem(
    private val flowsError: MutableState<String?>,
    private val flows: MutableState<List<HopuVisitRecordingFlowDTO>>,
    private val selectedMetricLabel: String?,
    private val filterActive: Boolean,
    private val onClearFilters: () -> Unit,
    private val statusPickerVisible: MutableState<Boolean>,
    private val statusLabel: String,
    private val flowsRetry: MutableIntState,
    private val flowsLoading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        /** 有流程列表时只保留顶部圆角,其余情况(错误 / 空列表)四角圆角 */
        val flowSectionShape = if (visitFlowsErrorValue(flowsError) == null && visitFlowsValue(flows).isNotEmpty()) {
            // For example, with no error and three flows, only the top corners are rounded to 16dp
            // and the bottom edge stays square.
            RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
        } else {
            // An error always takes this branch, even when an older non-empty list is still held.
            RoundedCornerShape(16.dp)
        }
        // Tests use the "taskBoard.visit.flowSection" tag to find this card.
        Surface(
            modifier = Modifier.fillMaxWidth().testTag("taskBoard.visit.flowSection"),
            shape = flowSectionShape,
            color = Color.White,
        ) {
            // The holders are passed rather than their values, so the section reads and updates
            // the caller's state directly.
            VisitRecordingFlowSection(
                selectedMetricLabel = selectedMetricLabel,
                filterActive = filterActive,
                onClearFilters = onClearFilters,
                statusPickerVisible = statusPickerVisible,
                statusLabel = statusLabel,
                flowsError = flowsError,
                flowsRetry = flowsRetry,
                flowsLoading = flowsLoading,
                flows = flows,
            )
        }
    }
}
