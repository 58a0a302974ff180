/*
 * Renders the bottom bar for one oral assessment report, showing its progress steps, a primary
 * action button, and send status or error text. A LaunchedEffect polls the delivery status from
 * the API every three seconds while the screen is at least STARTED. Polling stops once the status
 * is terminal or a ten-minute deadline passes. The button either calls onArchive or, when progress
 * is "wecom_added" and the latest delivery allows sending, sends the report and refreshes the
 * delivery once. It then resets the deadline and bumps a version counter so polling restarts. The
 * poller and the send handler share the delivery, feedback and error state.
 */
package com.lorvetec.workbench.android.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuAssessmentDeliveryDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AssessmentDeliveryBar(
    report: HopuOralAssessmentDTO,
    api: HopuApiClient,
    suspended: Boolean,
    onArchive: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // These values are keyed on report id and updatedAt, so a changed report drops the cached
    // delivery and local feedback. The busy and error states are not keyed and carry over.
    val delivery = remember(report.id, report.updatedAt) { mutableStateOf<HopuAssessmentDeliveryDTO?>(null) }
    val busy = remember { mutableStateOf(false) }
    val sendFeedback = remember(report.id, report.updatedAt) { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val pollVersion = remember { mutableIntStateOf(0) }
    // Progress from the server wins. Before the first poll returns, progress is derived from the
    // report itself.
    val progress = delivery.value?.progress ?: AssessmentListRules.progress(report)
    // A one-element array holds a deadline that can change without causing recomposition. It is
    // keyed on report.id only, so it survives updatedAt changes. Zero means no deadline has been
    // set.
    val deadlineMs = remember(report.id) { longArrayOf(0L) }
    // Poll the delivery status every few seconds while started, for at most ten minutes per deadline.
    LaunchedEffect(report.id, report.updatedAt, suspended, pollVersion.intValue) {
        // No polling while suspended, or when phoneAuthorized is false or null.
        if (suspended || report.phoneAuthorized != true) return@LaunchedEffect
        // The deadline is set once per report unless a send resets it to zero. For example, if
        // polling starts at elapsedRealtime 1,000,000 ms, it stops by 1,600,000 ms even when the
        // effect restarts.
        if (deadlineMs[0] == 0L) deadlineMs[0] = SystemClock.elapsedRealtime() + 600_000L
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // When the lifecycle re-enters STARTED after a terminal status was already seen, the
            // block returns without polling again.
            if (delivery.value?.terminal == true) return@repeatOnLifecycle
            var pollFailed = false
            while (SystemClock.elapsedRealtime() < deadlineMs[0]) {
                try {
                    val polled = api.assessmentDelivery(report.id)
                    delivery.value = polled
                    // The error is cleared only if it came from a failed poll in this loop, so an
                    // error from sending stays visible.
                    if (pollFailed) { error.value = null; pollFailed = false }
                    // Once the server reports a send status, the local feedback from the send
                    // result is dropped, and the text derived from the server status is shown
                    // instead.
                    if (!polled.sendStatus.isNullOrBlank()) sendFeedback.value = null
                    if (polled.terminal) return@repeatOnLifecycle
                } catch (e: Exception) {
                    // Coroutine cancellation, for example when the lifecycle leaves STARTED, is
                    // rethrown rather than shown as a poll failure.
                    if (e is CancellationException) throw e
                    error.value = e.message ?: "发送进度加载失败，请重试"
                    pollFailed = true
                }
                delay(3_000)
            }
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .testTag("assessment.detail.deliveryBar"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(color = hopuHairline)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AssessmentProgressSteps(progress, compact = true)
            Spacer(Modifier.weight(1f))
            val title = AssessmentListRules.actionTitle(progress)
            if (title != null) {
                Button(
                    modifier = Modifier.testTag("assessment.detail.primary"),
                    enabled = !busy.value && (progress != "wecom_added" || delivery.value?.canSend == true),
                    onClick = {
                        if (progress != "wecom_added") onArchive() else if (!busy.value) {
                            val latest = delivery.value
                            if (latest?.canSend == true) scope.launch {
                                busy.value = true; error.value = null; sendFeedback.value = null
                                try {
                                    val result = api.sendAssessmentReport(report.id)
                                    sendFeedback.value = AssessmentListRules.sendFeedback(result.status)
                                    // These three statuses show the server's error message or a
                                    // default text. Any other status clears the error.
                                    error.value = if (result.status in setOf("failed", "send_unknown", "cancelled")) result.errorMessage ?: "报告发送失败，请重试" else null
                                    try {
                                        val refreshed = api.assessmentDelivery(report.id)
                                        delivery.value = refreshed
                                        if (!refreshed.sendStatus.isNullOrBlank()) sendFeedback.value = null
                                    } catch (e: Exception) {
                                        if (e is CancellationException) throw e
                                        // A failed refresh does not undo the send. Polling still
                                        // restarts below.
                                        error.value = "发送进度暂时加载失败，请稍后查看。"
                                    }
                                    // Resetting the deadline and bumping pollVersion restarts the
                                    // LaunchedEffect with a fresh ten-minute window to follow the
                                    // newly sent report.
                                    deadlineMs[0] = 0L
                                    pollVersion.intValue++
                                } catch (e: Exception) {
                                    if (e is CancellationException) throw e
                                    error.value = e.message ?: "报告发送失败，请重试"
                                } finally {
                                    busy.value = false
                                }
                            }
                        }
                    },
                ) { Text(if (busy.value) "正在提交…" else title) }
            }
        }
        // Nothing is shown once sent. A fixed message is shown while submitting. Otherwise the
        // text comes from the server's sendStatus, falling back to the local feedback from the
        // last send.
        val feedback = if (progress == "sent") null else if (busy.value) "正在提交报告，请稍候。" else AssessmentListRules.sendFeedback(delivery.value?.sendStatus.orEmpty()) ?: sendFeedback.value
        if (feedback != null) {
            Text(feedback, modifier = Modifier.padding(horizontal = 20.dp).testTag("assessment.detail.sendFeedback"), color = hopuPrimary, style = hopuFontCaption)
        }
        error.value?.let { message -> Text(message, modifier = Modifier.padding(horizontal = 20.dp), color = Color.Red, style = hopuFontCaption) }
        // Shown only when the delivery carries a non-blank scheduled send time.
        delivery.value?.sendAfter?.takeIf { it.isNotBlank() }?.let { Text("预计发送：${assessmentCreatedAtText(it)}", modifier = Modifier.padding(horizontal = 20.dp), style = hopuFontCaption) }
    }
}
