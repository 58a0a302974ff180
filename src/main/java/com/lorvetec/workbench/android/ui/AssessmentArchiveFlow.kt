package com.lorvetec.workbench.android.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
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
import com.lorvetec.workbench.android.api.HopuAssessmentPhonePrecheckDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

@Composable
fun AssessmentArchiveFlow(
    report: HopuOralAssessmentDTO,
    api: HopuApiClient,
    onUpdated: (HopuOralAssessmentDTO) -> Unit,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // State keyed on report.id resets when a different report is shown, and survives recomposition
    // otherwise.
    val phone = remember(report.id) { mutableStateOf(report.phone.orEmpty()) }
    val guardian = remember(report.id) {
        mutableStateOf(
            when {
                // An explicit guardian relation wins. An already authorized phone defaults to not
                // guardian. Otherwise it defaults to guardian unless the dentition stage is
                // "permanent", taken from the report or, failing that, derived from the age.
                report.phoneRelation == "guardian" -> true
                report.phoneAuthorized == true -> false
                else -> (report.report?.dentitionStage
                    ?: AssessmentCaptureRules.stage(report.age.orEmpty())) != "permanent"
            },
        )
    }
    val archived = remember(report.id) { mutableStateOf(report.phoneAuthorized == true) }
    // These are not keyed on report.id, so they carry over if the report changes.
    val busy = remember { mutableStateOf(false) }
    val checking = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val sendFeedback = remember(report.id) { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val precheck = remember { mutableStateOf<HopuAssessmentPhonePrecheckDTO?>(null) }
    val delivery = remember { mutableStateOf<HopuAssessmentDeliveryDTO?>(null) }
    val lastQrUrl = remember(report.id) { mutableStateOf(report.advisorQrUrl ?: "") }
    val syncedProgress = remember(report.id) { mutableStateOf(AssessmentListRules.progress(report)) }
    val pollVersion = remember { mutableIntStateOf(0) }
    // A one-element array holds the poll deadline without triggering recomposition, and keeps it
    // across effect restarts for the same report.
    val deadline = remember(report.id) { longArrayOf(0L) }
    val validPhone = isValidAssessmentArchivePhone(phone.value)
    // Delivery progress from the server, once known, takes precedence over the local archived
    // flag.
    val progress = delivery.value?.progress ?: if (archived.value) "archived" else "unarchived"

    // Runs on each phone edit and when archiving completes. It first clears the previous precheck
    // result and error.
    LaunchedEffect(phone.value, archived.value) {
        precheck.value = null
        checking.value = false
        error.value = null
        // No precheck runs for an invalid number or after archiving.
        if (!validPhone || archived.value) return@LaunchedEffect
        val current = phone.value
        checking.value = true
        try {
            // Debounce: another edit within 300 ms restarts the effect and cancels this delay, so
            // only a pause in typing sends a request.
            delay(300)
            val value = api.precheckAssessmentPhone(report.id, current)
            // The result is applied only if the phone still matches the value that was checked, so
            // a late reply cannot overwrite state for a newer number.
            if (phone.value == current) precheck.value = value
        } catch (failure: Exception) {
            // Cancellation from a restarted effect is rethrown rather than shown as an error.
            if (failure is CancellationException) throw failure
            if (phone.value == current) error.value = errorMessage(failure)
        } finally {
            if (phone.value == current) checking.value = false
        }
    }

    // Restarting via pollVersion resumes polling under the same deadline.
    LaunchedEffect(report.id, archived.value, pollVersion.intValue) {
        if (!archived.value) return@LaunchedEffect
        // The deadline is set once, 600 000 ms (10 minutes) from the first poll. It is kept until
        // it is set back to 0.
        if (deadline[0] == 0L) {
            deadline[0] = SystemClock.elapsedRealtime() + 600_000
        }
        // Polling pauses while the screen is below STARTED. Elapsed realtime keeps advancing, so
        // paused time still counts toward the deadline.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (SystemClock.elapsedRealtime() < deadline[0]) {
                delay(2_000)
                // A failed request only skips this round. The loop continues until the deadline.
                runCatching {
                    val nextDelivery = api.assessmentDelivery(report.id)
                    // An expiry at or before now counts as expired. An unparseable timestamp
                    // counts as not expired.
                    val qrExpired = nextDelivery.qrExpiresAt?.let { expiresAt ->
                        runCatching { !Instant.parse(expiresAt).isAfter(Instant.now()) }.getOrDefault(false)
                    } ?: false
                    val qrChanged = !nextDelivery.qrUrl.isNullOrEmpty() &&
                        nextDelivery.qrUrl != lastQrUrl.value
                    // A new or expired QR code clears the previous send feedback.
                    if (qrExpired || qrChanged) {
                        lastQrUrl.value = nextDelivery.qrUrl.orEmpty()
                        sendFeedback.value = null
                    }
                    setDelivery(delivery, nextDelivery)
                    val updated = api.assessmentDetail(report.id)
                    lastQrUrl.value = updated.advisorQrUrl ?: ""
                    // syncedProgress is only ever moved forward to "pushed" here.
                    if (nextDelivery.progress == "pushed") {
                        syncedProgress.value = "pushed"
                    }
                    onUpdated(updated)
                    applyAssessmentDetailUpdate(error, updated)
                }
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(54.dp)
                .padding(horizontal = 20.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                if (archived.value) "添加微信获取报告" else "完成建档",
                modifier = Modifier.align(Alignment.Center),
                style = hopuFontHeadline,
            )
            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .testTag("assessment.archive.close"),
            ) {
                Text("×", style = hopuFontHeadline)
            }
        }
        if (!archived.value) {
            AssessmentProgressSteps(progress)
        }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // Two panes are used only on widths of 700 dp or more and before archiving. After
            // archiving, only the QR pane shows.
            if (maxWidth >= 700.dp && !archived.value) {
                Row(
                    Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        archivePhonePane(
                            report,
                            phone,
                            validPhone,
                            archived,
                            busy,
                            guardian,
                            checking,
                            precheck,
                            scope,
                            api,
                            onUpdated,
                            error,
                            lastQrUrl,
                            syncedProgress,
                            true,
                        )
                    }
                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        archiveQrPane(
                            report,
                            delivery,
                            lastQrUrl,
                            onClose,
                            archived,
                            busy,
                            scope,
                            api,
                            deadline,
                            error,
                            pollVersion,
                            sending,
                            sendFeedback,
                        )
                    }
                }
            } else {
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    if (archived.value) {
                        archiveQrPane(
                            report,
                            delivery,
                            lastQrUrl,
                            onClose,
                            archived,
                            busy,
                            scope,
                            api,
                            deadline,
                            error,
                            pollVersion,
                            sending,
                            sendFeedback,
                        )
                    } else {
                        archivePhonePane(
                            report,
                            phone,
                            validPhone,
                            archived,
                            busy,
                            guardian,
                            checking,
                            precheck,
                            scope,
                            api,
                            onUpdated,
                            error,
                            lastQrUrl,
                            syncedProgress,
                            false,
                        )
                    }
                }
            }
        }
    }
}
