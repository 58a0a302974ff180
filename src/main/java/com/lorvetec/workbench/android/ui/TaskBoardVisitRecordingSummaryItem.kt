/*
 * Renders the visit recording statistics card as one LazyColumn item, with 10dp of space below it.
 * While the shared error state holds a message, it shows an error card whose tap action raises the
 * summary retry counter. Otherwise it shows a bordered white card with a task metric group and a
 * recording metric group, separated by a divider. Both groups read the same summary value and
 * selected metric key. Both report taps through the single onSelectMetric callback.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.lorvetec.workbench.android.api.HopuVisitRecordingSummaryDTO

// 就诊录音统计卡片的 LazyColumn item 内容
internal class TaskBoardVisitRecordingSummaryItem(
    private val summaryError: MutableState<String?>,
    private val summaryRetry: MutableIntState,
    private val selectedMetric: String,
    private val onSelectMetric: (String, String) -> Unit,
    private val summary: MutableState<HopuVisitRecordingSummaryDTO?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Box(modifier = Modifier.padding(bottom = 10.dp), contentAlignment = Alignment.TopStart, propagateMinConstraints = false) {
            /** 加载失败时显示可点击重试的错误卡片,否则显示任务 / 录音两组指标 */
            if (visitSummaryErrorValue(summaryError) != null) {
                // The error is read a second time here, and the fallback only turns it into a
                // non-null String for the card.
                val err = visitSummaryErrorValue(summaryError) ?: ""
                // remember keeps one retry object for as long as this branch stays in the
                // composition, so the card receives the same callback on each pass.
                val retryAction = remember { VisitSummaryRetry(summaryRetry) }
                VisitErrorCard(title = "就诊录音统计加载失败，点击重试", message = err, onRetry = retryAction)
            } else {
                val shape = RoundedCornerShape(16.dp)
                val border = BorderStroke(1.dp, hopuHairline)
                Surface(modifier = Modifier.fillMaxWidth(), shape = shape, color = Color.White, border = border) {
                    Column(
                        modifier = Modifier.padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The summary is read once and shared, so both groups render from the same
                        // value within a single pass.
                        val summaryValue = visitSummaryValue(summary)
                        VisitMetricGroup(title = "任务", metrics = visitTaskMetrics, summary = summaryValue, selectedKey = selectedMetric, onSelect = onSelectMetric)
                        HorizontalDivider(color = hopuHairline)
                        // This group uses the same selectedMetric key as the task group, so both
                        // groups are checked against one key.
                        VisitMetricGroup(title = "录音", metrics = visitRecordingMetrics, summary = summaryValue, selectedKey = selectedMetric, onSelect = onSelectMetric)
                    }
                }
            }
        }
    }
}
