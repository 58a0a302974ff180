/*
 * Runs the screen where staff register a customer's phone number against an oral assessment and
 * then follow the delivery of its report. The phone pane sends a debounced precheck for each valid
 * number, and submit authorizes the assessment with that phone. Authorizing sets archived, which
 * switches the screen to the QR pane and starts polling the delivery status. All screen state
 * lives in MutableStates created by AssessmentArchiveFlow and handed to the panes and to submit,
 * refreshQr and send, so a write in any of them recomposes the whole flow. The deadline cell and
 * the pollVersion counter let those helpers restart polling with a fresh time window.
 */
package com.lorvetec.workbench.android.ui

import android.os.SystemClock
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuAssessmentDeliveryDTO
import com.lorvetec.workbench.android.api.HopuAssessmentPhonePrecheckDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Builds the flow for one report. The state keyed on report.id is seeded again when a different
 * report is passed in. Results go back through onUpdated, and onClose is called from the header's
 * close button and from the QR pane's done button.
 */
@Composable
fun AssessmentArchiveFlow(
    report: HopuOralAssessmentDTO,
    api: HopuApiClient,
    onUpdated: (HopuOralAssessmentDTO) -> Unit,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Seeded from the report's stored phone, so an already registered report shows its number;
    // null becomes the empty string.
    val phone = remember(report.id) { mutableStateOf(report.phone.orEmpty()) }
    // Picks the initial guardian checkbox value. An explicit "guardian" relation ticks it. An
    // already authorized report with any other relation leaves it unticked. Otherwise it is ticked
    // unless the dentition stage is "permanent". That stage comes from the report's own analysis,
    // or from assessmentDentitionStage applied to the age text when the report has none.
    val guardian = remember(report.id) {
        mutableStateOf(
            when {
                report.phoneRelation == "guardian" -> true
                report.phoneAuthorized == true -> false
                else -> (report.report?.dentitionStage
                    ?: assessmentDentitionStage(report.age.orEmpty())) != "permanent"
            },
        )
    }
    // Only an explicit true counts as archived; a null phoneAuthorized starts the phone-entry
    // step.
    val archived = remember(report.id) { mutableStateOf(report.phoneAuthorized == true) }
    // Those not keyed on report.id carry over if the report changes.
    val busy = remember { mutableStateOf(false) }
    val checking = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val sendFeedback = remember(report.id) { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val precheck = remember { mutableStateOf<HopuAssessmentPhonePrecheckDTO?>(null) }
    val delivery = remember(report.id) { mutableStateOf<HopuAssessmentDeliveryDTO?>(null) }
    // Keeps the last non-blank advisor QR url seen. The QR pane falls back to it when the polled
    // delivery carries a blank url.
    val lastQrUrl = remember(report.id) { mutableStateOf(report.advisorQrUrl ?: "") }
    // Written by submit after authorizing; it starts from the progress the list rules derive from
    // the incoming report.
    val syncedProgress = remember(report.id) { mutableStateOf(AssessmentListRules.progress(report)) }
    // A key of the polling effect below. Adding one to it cancels the running poll and starts a
    // new one.
    val pollVersion = remember { mutableIntStateOf(0) }
    // A single-element array, so helpers outside this composable can reset the poll deadline in
    // place. 0 means that no deadline has been set for the current poll window.
    val deadline = remember(report.id) { longArrayOf(0L) }
    // Recomputed on every recomposition from the current phone text. Nothing caches it.
    val validPhone = isValidAssessmentArchivePhone(phone.value)
    // Used for the step header before archiving. Until a delivery has been polled, it is derived
    // only from the local archived flag.
    val progress = delivery.value?.progress ?: if (archived.value) "archived" else "unarchived"

    // Restarts on every phone or archived change. Compose cancels the previous run, including its
    // delay, so the 300 ms delay works as a debounce: typing quickly sends only the last number.
    // Clearing precheck first keeps submit disabled until the new number has been checked.
    LaunchedEffect(phone.value, archived.value) {
        precheck.value = null
        checking.value = false
        error.value = null
        // Invalid numbers and archived reports get no request. The reset above still clears any
        // earlier result.
        if (!validPhone || archived.value) return@LaunchedEffect
        // The phone is captured before the delay, so each write below can check that the result
        // still belongs to the text shown on screen.
        val current = phone.value
        checking.value = true
        try {
            delay(300)
            val value = api.precheckAssessmentPhone(report.id, current)
            if (phone.value == current) precheck.value = value
        } catch (failure: Exception) {
            // Rethrown so that cancelling this effect for a newer phone does not show up as an
            // error message.
            if (failure is CancellationException) throw failure
            if (phone.value == current) error.value = errorMessage(failure)
        } finally {
            // Cleared only for the current number. If the phone has changed, the newer run owns
            // the checking flag.
            if (phone.value == current) checking.value = false
        }
    }

    // Runs only once archived. A change of report, archived flag or pollVersion cancels the
    // current poll and starts it again.
    LaunchedEffect(report.id, archived.value, pollVersion.intValue) {
        if (!archived.value) return@LaunchedEffect
        // Set only when the cell holds 0. Restarting the effect, or stopping and starting again
        // with the lifecycle, keeps the original 10-minute window (600_000 ms after the first poll
        // start). Refresh, send and retry write 0 to open a new window.
        if (deadline[0] == 0L) {
            deadline[0] = SystemClock.elapsedRealtime() + 600_000
        }
        // The poll runs only while the screen is at least STARTED. It is cancelled when the screen
        // leaves that state and rerun when it returns, with the same deadline cell.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Polls every 3 s until the delivery is terminal or the deadline passes (PollAssessmentDelivery).
            pollAssessmentDelivery(
                deadline,
                api,
                report,
                onUpdated,
                delivery,
                lastQrUrl,
                sendFeedback,
                syncedProgress,
                error,
            )
        }
    }

    // The root column fills the screen and pads for the safe drawing insets, so the header and the
    // panes avoid system bars and cutouts.
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The header is a fixed-height bar: the title is centered, and the close button is pinned
        // to the end.
        Box(
            Modifier
                .fillMaxWidth()
                .height(54.dp)
                .padding(horizontal = 20.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The title depends only on archived: it reads "complete registration" before and "add
            // WeChat for the report" after.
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
        // The step header shows only before archiving; the QR pane draws its own step list
        // afterwards.
        if (!archived.value) {
            AssessmentProgressSteps(progress)
        }
        // The available width, not the device type, picks the layout.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // Two panes side by side need at least 700dp and an unarchived report. For example, an
            // 800dp-wide window shows the phone pane and the QR placeholder next to each other.
            // After archiving, the else branch takes over and shows only the QR pane at any width.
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
                        // Passing true puts the wide layout in keypad mode: the phone shows as
                        // read-only text and is entered on on-screen keys.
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
                    // In this branch archived is false, so this QR pane shows only its
                    // placeholder.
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
                // The single-column layout scrolls as a whole and shows exactly one pane, chosen
                // by archived.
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
                        // Passing false selects the system text field with a phone keyboard
                        // instead of the on-screen keypad.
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

/**
 * Each of these extension properties names the value of a MutableState, so the helpers below read
 * like field writes. Get and set go straight to value, or intValue for MutableIntState, with no
 * other logic. The ones without private are also visible outside this file.
 */
private var MutableState<String>.phone: String
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.guardian: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.archived: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.refreshing: Boolean
    get() = value
    set(value) {
        this.value = value
    }

var MutableState<Boolean>.busy: Boolean
    get() = value
    set(value) {
        this.value = value
    }

var MutableState<Boolean>.open: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String>.draftCode: String
    get() = value
    set(value) {
        this.value = value
    }

var MutableState<String?>.errorText: String?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String>.syncedProgress: String
    get() = value
    set(value) {
        this.value = value
    }

var MutableState<String>.lastQrUrl: String
    get() = value
    set(value) {
        this.value = value
    }

private var MutableIntState.pollVersion: Int
    get() = intValue
    set(value) {
        intValue = value
    }

/**
 * Map a thrown error to a short, user-facing message.
 */
internal fun errorMessage(error: Throwable): String = when (error) {
    is IOException -> "网络连接失败，请稍后重试"
    else -> error.message ?: "操作失败，请重试"
}

/**
 * Authorize the assessment with the typed phone and update the screen from the
 * returned assessment, remembering a non-blank advisor QR url.
 */
private fun submit(
    canSubmit: Boolean,
    scope: CoroutineScope,
    precheck: MutableState<HopuAssessmentPhonePrecheckDTO?>,
    busy: MutableState<Boolean>,
    client: HopuApiClient,
    dto: HopuOralAssessmentDTO,
    onUpdated: (HopuOralAssessmentDTO) -> Unit,
    errorText: MutableState<String?>,
    phone: MutableState<String>,
    guardian: MutableState<Boolean>,
    archived: MutableState<Boolean>,
    lastQrUrl: MutableState<String>,
    syncedProgress: MutableState<String>,
) {
    // Mirrors the submit button's enabled rule, so a stale click or a call made while a precheck
    // is missing or another request runs does nothing.
    if (!canSubmit || precheck.value == null || busy.value) return
    // Launched in the composable's scope, so the request is cancelled if the flow leaves
    // composition.
    scope.launch {
        busy.value = true
        errorText.errorText = null
        try {
            // The relation sent with the phone comes only from the guardian checkbox: "guardian"
            // when it is ticked, "self" otherwise.
            val updated = client.authorizeOralAssessment(
                dto.id, phone.phone, if (guardian.guardian) "guardian" else "self",
            )
            // Setting archived first swaps the screen to the QR pane, stops the precheck effect
            // and starts the polling effect on the next recomposition.
            archived.archived = true
            // A blank or missing url from the server leaves the earlier url in place, so the QR
            // pane keeps a fallback.
            updated.advisorQrUrl?.takeIf { it.isNotBlank() }?.let { lastQrUrl.lastQrUrl = it }
            syncedProgress.syncedProgress = AssessmentListRules.progress(updated)
            // Hands the updated assessment to the caller. If the caller passes it back with the
            // same id, the state keyed on report.id is kept.
            onUpdated(updated)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            errorText.errorText = errorMessage(error)
        } finally {
            // Busy is cleared on success, failure and cancellation alike, so the submit button
            // cannot stay disabled.
            busy.busy = false
        }
    }
}

/** Regenerate the delivery QR; clear the poll deadline and bump the poll version. */
internal fun refreshQr(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    client: HopuApiClient,
    dto: HopuOralAssessmentDTO,
    pollDeadlineRef: LongArray,
    delivery: MutableState<HopuAssessmentDeliveryDTO?>,
    errorText: MutableState<String?>,
    pollVersion: MutableIntState,
) {
    // Ignored while another request holds busy; busy is the only guard against double taps here.
    if (busy.value) return
    scope.launch {
        busy.value = true
        try {
            // On success the returned delivery replaces the polled one at once, before the next
            // poll tick.
            val dlv = client.refreshAssessmentQr(dto.id)
            delivery.value = dlv
            errorText.errorText = null
            // Writing 0 and then adding one to pollVersion (for example 2 to 3) restarts the
            // polling effect with a fresh 10-minute deadline for the new QR.
            pollDeadlineRef[0] = 0L
            pollVersion.pollVersion = pollVersion.pollVersion + 1
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            errorText.errorText = errorMessage(error)
        } finally {
            busy.busy = false
        }
    }
}

// Starts a report send and refreshes its delivery state afterwards.
internal fun send(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    delivery: MutableState<HopuAssessmentDeliveryDTO?>,
    client: HopuApiClient,
    report: HopuOralAssessmentDTO,
    sendDeadline: LongArray,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
    sendFeedback: MutableState<String?>,
    pollVersion: MutableIntState,
) {
    // Nothing is sent unless no request is running and the current delivery reports canSend as
    // exactly true; a delivery that has not loaded yet blocks sending.
    if (isBusy(busy) || deliveryOf(delivery)?.canSend != true) return
    scope.launch {
        setBusy(busy, true)
        setSending(sending, true)
        setError(error, null)
        setSendFeedback(sendFeedback, null)
        // 任何异常都必须清掉忙碌/正在发送，不停留在禁用按钮态。
        try {
            try {
                // If this call throws, the outer catch shows the mapped message and skips the
                // delivery refresh, the deadline reset and the poll restart.
                val sendResult = client.sendAssessmentReport(report.id)
                // 发送未成功时以服务端失败文案作为错误提示。
                setSendFeedback(sendFeedback, AssessmentListRules.sendFeedback(sendResult.status))
                // Any status outside the three failure statuses clears the error, so an earlier
                // failure message disappears after a good send.
                setError(
                    error,
                    if (sendResult.status in setOf("failed", "send_unknown", "cancelled")) {
                        sendResult.errorMessage ?: "报告发送失败，请重试"
                    } else {
                        null
                    },
                )
                // 以服务端 delivery 为准：已有 send_status 时清除本地反馈。
                // 刷新失败时明示错误，不静默吞掉。
                try {
                    // Failures of this refresh are caught on their own, so a send that succeeded
                    // still resets the deadline and restarts the poll below.
                    setDelivery(delivery, client.assessmentDelivery(report.id))
                    if (deliveryOf(delivery)?.sendStatus?.isNotBlank() == true) setSendFeedback(sendFeedback, null)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    setError(
                        error,
                        "发送进度暂时加载失败，请稍后查看。",
                    )
                }
                // (重新)发送后清空超时截止时间，并靠 pollVersion+1 重启一次轮询。
                sendDeadline[0] = 0L
                // Adding one to the version key cancels the running poll effect and starts it
                // again with the cleared deadline.
                setPollVersion(pollVersion, pollVersionOf(pollVersion) + 1)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Only a failure of the send call itself reaches here, shown through the same
                // message mapping as the other requests.
                setError(error, messageOf(e))
            }
        } finally {
            setBusy(busy, false)
            setSending(sending, false)
        }
    }
}

// Phone-entry pane: the phone display, the keypad and the submit controls.
@Composable
private fun archivePhonePane(
    dto: HopuOralAssessmentDTO,
    phone: MutableState<String>,
    valid: Boolean,
    archived: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    guardian: MutableState<Boolean>,
    verifying: MutableState<Boolean>,
    precheck: MutableState<HopuAssessmentPhonePrecheckDTO?>,
    scope: CoroutineScope,
    client: HopuApiClient,
    onUpdated: (HopuOralAssessmentDTO) -> Unit,
    error: MutableState<String?>,
    lastQrUrl: MutableState<String>,
    syncedProgress: MutableState<String>,
    keypadMode: Boolean
) {
    // The pane is capped at 420dp wide, so in the wide layout it stays a readable column inside
    // its half.
    Column(
        Modifier
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(dto.customerName, color = hopuInk, style = hopuFontHeadline)
        // Builds the subtitle from gender, age and site. Null parts are dropped, and blank ones
        // are filtered out. An age without the age unit gets it added: "6" becomes "6" plus the
        // unit, and text that already has the unit is left as is. The parts are joined with " · ".
        Text(
            listOfNotNull(
                dto.gender,
                dto.age?.let { if (it.contains("岁")) it else "${it}岁" },
                dto.siteName
            ).filter { it.isNotBlank() }.joinToString(" · "),
            color = hopuWarmGray,
            style = hopuFontFootnote
        )
        Text("输入客户手机号，生成专属口腔健康评估档案", color = hopuWarmGray, style = hopuFontFootnote)
        // In keypad mode the number can be changed only through the key grid further down; this
        // surface just shows it, with a placeholder when it is empty.
        if (keypadMode) {
            Surface(
                color = hopuFieldBackground,
                border = BorderStroke(1.dp, hopuHairline)
            ) {
                Text(
                    phone.value.ifEmpty { "请输入手机号" },
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    style = hopuFontTitle2
                )
            }
        } else {
            OutlinedTextField(
                value = phone.value,
                onValueChange = { value -> phone.value = value.filter(Char::isDigit).take(11) },
                modifier = Modifier.fillMaxWidth().testTag("assessment.archive.phoneField"),
                enabled = !archived.value && !busy.value,
                placeholder = { Text("请输入手机号") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = hopuFieldBackground,
                    unfocusedContainerColor = hopuFieldBackground
                )
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Has the same lock as the phone field. The initial value comes from the flow's
            // guardian default.
            Checkbox(
                checked = guardian.value,
                onCheckedChange = { guardian.value = it },
                modifier = Modifier.testTag("assessment.archive.guardian"),
                enabled = !archived.value && !busy.value
            )
            Text("这是家长的手机号", style = hopuFontFootnote)
        }
        // This is the flow's checking flag: true from the start of the debounced precheck until
        // its result arrives.
        if (verifying.value) Text("正在核对手机号", style = hopuFontFootnote)
        // Shows the server's precheck message, and for a matched existing patient, their name with
        // the first registration time cut to the minute.
        precheck.value?.let {
            Text(it.message, modifier = Modifier.testTag("assessment.archive.precheck"), color = hopuWarmGray, style = hopuFontFootnote)
            it.matchedPatient?.let { patient ->
                Text(
                    "${patient.name} · 首次建档 ${assessmentCreatedAtText(patient.createdAt)}",
                    color = hopuWarmGray,
                    style = hopuFontCaption
                )
            }
        }
        // An empty field shows no error; only a partial or malformed number does.
        if (phone.value.length > 0 && !valid) Text("请输入正确的11位手机号", color = Color.Red, style = hopuFontCaption)
        if (!archived.value) {
            // The button needs a valid number, a finished precheck for that exact number, no
            // precheck running and no request running. Because each phone change clears precheck,
            // every new number must be checked again before it can be submitted.
            Button(
                onClick = { submit(valid, scope, precheck, busy, client, dto, onUpdated, error, phone, guardian, archived, lastQrUrl, syncedProgress) },
                modifier = Modifier.fillMaxWidth().height(52.dp).testTag("assessment.archive.submit"),
                enabled = valid && precheck.value != null && !verifying.value && !busy.value
            ) { Text(if (busy.value) "正在建档" else "确认建档") }
            if (keypadMode) {
                // Builds a four-row grid. The empty label in the last row is a spacer key that is
                // always disabled.
                listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", "⌫")).forEach { keys ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        keys.forEach { key ->
                            OutlinedButton(
                                onClick = {
                                    when {
                                        // Backspace drops the last digit; on an empty phone it
                                        // leaves the empty string.
                                        key == "⌫" -> phone.value = phone.value.dropLast(1)
                                        // Digits are appended only below 11 characters, so once
                                        // the number is full, digit presses are ignored.
                                        phone.value.length < 11 -> phone.value = phone.value + key
                                    }
                                },
                                modifier = Modifier.weight(1f).height(56.dp).testTag("assessment.archive.key.$key"),
                                enabled = key.isNotEmpty() && !busy.value
                            ) { Text(key, style = hopuFontTitle2) }
                        }
                    }
                }
            }
        } else {
            Text("✓ 手机号已登记", color = hopuSuccess, style = hopuFontFootnote)
        }
        // Uses the flow-wide error state, so precheck and submit failures both appear here.
        error.value?.let { Text(it, modifier = Modifier.testTag("assessment.archive.error"), color = Color.Red, style = hopuFontFootnote) }
    }
}

@Composable
private fun archiveQrPane(
    report: HopuOralAssessmentDTO,
    deliveryState: MutableState<HopuAssessmentDeliveryDTO?>,
    qrUrlState: MutableState<String>,
    onDone: () -> Unit,
    archivedState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    scope: CoroutineScope,
    api: HopuApiClient,
    deadline: LongArray,
    errorState: MutableState<String?>,
    pollVersionState: MutableIntState,
    sendingState: MutableState<Boolean>,
    sendFeedbackState: MutableState<String?>,
) {
    val delivery = deliveryValue(deliveryState)
    val conflict = delivery?.stage == "binding_conflict"
    // The polled delivery's added flag wins. Without a delivery, only an explicit true on the
    // report counts as added.
    val added = delivery?.wechatAdded ?: (report.wechatAdded == true)
    val progress = delivery?.progress ?: AssessmentListRules.progress(report)
    // The report counts as finished only when progress is exactly "sent".
    val completed = progress == "sent"
    val qrStatus = delivery?.qrStatus ?: report.advisorQrStatus.orEmpty()
    // A QR failure status counts only while the customer has not been added. For example, qrStatus
    // "failed" with added true gives failed false, and the pane shows the added state instead of
    // the retry.
    val failed = setOf("failed", "not_configured", "missing_userid").contains(qrStatus) && !added
    // A blank url on the delivery is turned into null, so the remembered url from the flow is used
    // instead.
    val qrUrl = delivery?.advisorQrUrl?.ifBlank { null } ?: fallbackQrUrl(qrUrlState)
    // Any stage not listed, and a missing delivery, shows the waiting-for-scan text.
    val statusText = when (delivery?.stage) {
        "binding_conflict" -> "企微绑定冲突"
        "welcome_sent" -> "报告已发送"
        "added" -> if (delivery.sendStatus == "queued") "报告已排队发送" else "已添加企业微信"
        "welcome_failed" -> "报告发送失败"
        else -> "等待客户扫码添加企微"
    }
    Column(
        modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth().testTag("assessment.archive.qr.card"),
            shape = RoundedCornerShape(24.dp),
            color = Color.White,
            border = BorderStroke(1.dp, Color(0xFFECDFD0)),
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The branches are checked in order: the not-archived placeholder, then the
                    // binding conflict icon, then the QR image when a url exists and QR generation
                    // has not failed, and otherwise the status column.
                    if (!isEnabled(archivedState)) {
                        HopuIcon(IosSymbols.QrCode2, contentDescription = null, modifier = Modifier.size(120.dp), tint = hopuWarmGray)
                        Text("完成建档后显示企微二维码", style = hopuFontFootnote)
                    } else if (conflict) {
                        HopuIcon(IosSymbols.QrCode2, contentDescription = null, modifier = Modifier.size(64.dp), tint = hopuPrimary)
                    } else if (!qrUrl.isBlank() && !failed) {
                        // Coil loads the url with a spinner. A load error falls back to the QR
                        // icon, without touching the error state.
                        SubcomposeAsyncImage(
                            model = qrUrl,
                            contentDescription = "企微二维码",
                            modifier = Modifier.size(232.dp).testTag("assessment.archive.qr.image"),
                            loading = { CircularProgressIndicator() },
                            success = { SubcomposeAsyncImageContent() },
                            error = { HopuIcon(IosSymbols.QrCode2, contentDescription = null, modifier = Modifier.size(64.dp), tint = hopuWarmGray) },
                        )
                    } else {
                        // Reached when the customer is added, QR generation failed, or no url is
                        // known yet. The texts pick added first, then failed, then the in-progress
                        // wording.
                        Column(modifier = Modifier.size(232.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                            HopuIcon(if (added) IosSymbols.CheckCircle else IosSymbols.QrCode2, contentDescription = null, modifier = Modifier.size(56.dp), tint = if (added) hopuSuccess else hopuPrimary)
                            Text(if (added) "客户已添加企业微信" else if (failed) "二维码暂时无法生成" else "二维码生成中", modifier = Modifier.padding(top = 14.dp), textAlign = TextAlign.Center, style = hopuFontHeadline)
                            Text(if (added) "添加状态已确认" else if (failed) "请检查门诊企业微信配置" else "请稍候…", modifier = Modifier.padding(top = 8.dp), color = hopuWarmGray, style = hopuFontFootnote)
                        }
                    }
                    if (isEnabled(archivedState) && !conflict && !failed) {
                        Text(
                            if (added && qrUrl.isBlank()) {
                                if (completed) "欢迎语和报告链接已发送" else "系统将按进度发送报告"
                            } else {
                                "扫码添加企业微信"
                            },
                            color = hopuInk,
                            style = hopuFontHeadline,
                        )
                        Text(
                            if (completed) "客户已收到欢迎语和报告链接" else if (added) "请查看下方发送进度" else "添加后，评估报告将自动发送到客户微信",
                            color = hopuWarmGray,
                            textAlign = TextAlign.Center,
                            style = hopuFontFootnote,
                        )
                    }
                    // Offered only when generation failed and there is no binding conflict; the
                    // button disables itself while busy.
                    if (isEnabled(archivedState) && failed && !conflict) {
                        Button(
                            onClick = {
                                scope.launch {
                                    // Sets busy before the request, so the button label and
                                    // enabled state change right away.
                                    busyState.value = true
                                    setThirdText(errorState, null)
                                    runCatching { api.retryAssessmentAdvisorQr(report.id) }
                                        .onSuccess { setDelivery(deliveryState, it) }
                                        .onFailure { setThirdText(errorState, it.message) }
                                    // This runs after both success and failure, because
                                    // runCatching keeps the error from escaping. The shared
                                    // deadline cell is always cleared for a fresh window, and the
                                    // poll version always changes after a retry.
                                    deadline[0] = 0L
                                    pollVersionState.intValue += 1
                                    busyState.value = false
                                }
                            },
                            modifier = Modifier.testTag("assessment.archive.retryQr"),
                            enabled = !isBusy(busyState),
                            shape = CircleShape,
                        ) {
                            Text(if (isBusy(busyState)) "刷新中…" else "重新生成二维码")
                        }
                    }
                }
                // The step list and status area exist only after archiving; before that, the
                // flow's own step header shows progress.
                if (isEnabled(archivedState)) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (completed) hopuSuccess.copy(alpha = 0.06f) else Color.White)
                            .padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        HorizontalDivider(color = Color(0xFFECDFD0))
                        // The first step is always done here, because this section exists only
                        // after registration.
                        val steps = listOf("手机号已登记", if (!added) "等待客户扫码添加企业微信" else "客户已添加企业微信", "欢迎语与报告已发送")
                        val done = listOf(true, added, completed)
                        // The highlighted step is index 1 while the customer has not been added,
                        // and index 2 once they have, and only while that step is undone and there
                        // is no conflict or QR failure. With added true and completed false, done
                        // is [true, true, false], so step 2 gets the spinner.
                        steps.forEachIndexed { index, step ->
                            // The first unfinished step is highlighted as the current one.
                            val current = !done[index] && !conflict && !failed && index == (if (added) 2 else 1)
                            Row(
                                modifier = Modifier.testTag("assessment.archive.step.$index"),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Surface(
                                    modifier = Modifier.size(26.dp),
                                    shape = CircleShape,
                                    color = if (done[index]) hopuSuccess else if (current) Color.Transparent else hopuInk.copy(alpha = 0.07f),
                                ) {
                                    Box(contentAlignment = Alignment.Center) {
                                        if (done[index]) {
                                            HopuIcon(IosSymbols.CheckCircle, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
                                        } else if (current) {
                                            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = hopuPrimary, strokeWidth = 2.dp)
                                        } else {
                                            Text("${index + 1}", color = hopuWarmGray, style = hopuFontCaption)
                                        }
                                    }
                                }
                                Text(
                                    step,
                                    modifier = Modifier.weight(1f),
                                    color = if (done[index]) hopuInk else if (current) hopuPrimary else hopuWarmGray,
                                    style = hopuFontFootnote,
                                )
                            }
                        }
                        Text(
                            statusText,
                            modifier = Modifier.fillMaxWidth().testTag("assessment.archive.stage"),
                            color = if (completed) hopuSuccess else hopuWarmGray,
                            textAlign = TextAlign.Center,
                            style = hopuFontFootnote,
                        )
                        // Shows the pending label for the gap between adding the customer and the
                        // report being sent.
                        if (added && !completed) {
                            Text("待发送", color = hopuWarmGray, style = hopuFontFootnote)
                        }
                        // Shows the auto-update hint only while the customer still has to scan.
                        // The 3-second interval is the poll's own period.
                        if (!added && !conflict && !failed) {
                            Text("每3秒自动更新，客户添加后自动发送", color = hopuWarmGray, style = hopuFontCaption)
                        }
                        // The server's delivery error is hidden once the report is done. During a
                        // QR failure it is hidden unless there is also a binding conflict.
                        delivery?.let { value ->
                            if (!completed && !value.error.isBlank() && (!failed || conflict)) {
                                Text(value.error, color = hopuPrimary, style = hopuFontFootnote)
                            }
                            // A scheduled send time is shown cut to the minute, through the same
                            // formatting as the precheck date.
                            if (!value.sendAfter.isBlank()) {
                                Text("预计发送：" + assessmentCreatedAtText(value.sendAfter), style = hopuFontFootnote)
                            }
                            // Offered when the server allows sending, until the report is done,
                            // and never during a binding conflict.
                            if (value.canSend && !completed && !conflict) {
                                OutlinedButton(
                                    onClick = {
                                        scope.launch {
                                            // The busy check runs inside the launched coroutine,
                                            // just before busy is set, so a click made while
                                            // another request holds busy returns without sending.
                                            if (isBusy(busyState)) return@launch
                                            busyState.value = true
                                            sendingState.value = true
                                            setThirdText(errorState, null)
                                            // On success the returned delivery replaces the polled
                                            // one and the local feedback is cleared. On failure
                                            // only the raw error message is shown. Either way, the
                                            // flags are cleared and the poll restarts with a fresh
                                            // deadline.
                                            runCatching { api.sendAssessmentDelivery(report.id) }
                                                .onSuccess {
                                                    setDelivery(deliveryState, it)
                                                    setSecondText(sendFeedbackState, null)
                                                }
                                                .onFailure { setThirdText(errorState, it.message) }
                                            sendingState.value = false
                                            busyState.value = false
                                            deadline[0] = 0L
                                            pollVersionState.intValue += 1
                                        }
                                    },
                                    modifier = Modifier.testTag("assessment.archive.send"),
                                    enabled = !isBusy(busyState),
                                ) {
                                    Text(if (isSending(sendingState)) "发送中…" else "立即发送")
                                }
                            }
                        }
                        // The feedback line is empty once the report is done and shows an
                        // in-progress note while sending. Otherwise it is the list rules' text for
                        // the server's send status, or the locally stored feedback when the rules
                        // give null.
                        val feedback = if (completed) {
                            null
                        } else if (isSending(sendingState)) {
                            "正在提交报告，请稍候。"
                        } else {
                            AssessmentListRules.sendFeedback(delivery?.sendStatus ?: "") ?: feedbackText(sendFeedbackState)
                        }
                        feedback?.let {
                            Text(it, modifier = Modifier.testTag("assessment.archive.sendFeedback"), color = hopuPrimary, style = hopuFontFootnote)
                        }
                        // Shows any request error from this flow below the feedback line.
                        errorText(errorState)?.let {
                            Text(it, color = hopuPrimary, style = hopuFontFootnote)
                        }
                    }
                }
            }
        }
        // The done button is shown only after archiving and calls onDone, which the flow wires to
        // onClose.
        if (isEnabled(archivedState)) {
            OutlinedButton(
                onClick = onDone,
                modifier = Modifier.padding(top = 20.dp).height(44.dp).widthIn(min = 144.dp).testTag("assessment.archive.done"),
                shape = CircleShape,
                border = BorderStroke(1.dp, hopuPrimary),
            ) {
                Text("完成")
            }
        }
    }
}

/**
 * Each of these setters assigns the given value straight to its state and does nothing else.
 */
private fun setFirstText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSecondText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setThirdText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setPrecheck(state: MutableState<HopuAssessmentPhonePrecheckDTO?>, value: HopuAssessmentPhonePrecheckDTO?) {
    state.value = value
}

private fun setDelivery(state: MutableState<HopuAssessmentDeliveryDTO?>, value: HopuAssessmentDeliveryDTO?) {
    state.value = value
}

private fun setFourthText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFifthText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setVersion(state: MutableIntState, value: Int) {
    state.intValue = value
}

// The flow's state readers and writers (the panes, send and the poll read their states through these).
private fun deliveryValue(state: MutableState<HopuAssessmentDeliveryDTO?>) = state.value
private fun deliveryOf(state: MutableState<HopuAssessmentDeliveryDTO?>) = state.value
private fun fallbackQrUrl(state: MutableState<String>) = state.value
private fun isEnabled(state: MutableState<Boolean>) = state.value
private fun isBusy(state: MutableState<Boolean>) = state.value
private fun isSending(state: MutableState<Boolean>) = state.value
private fun feedbackText(state: MutableState<String?>) = state.value
private fun errorText(state: MutableState<String?>) = state.value
private fun setSending(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setSendFeedback(state: MutableState<String?>, value: String?) { state.value = value }
@JvmName("writePollVersion")
private fun setPollVersion(state: MutableIntState, value: Int) { state.intValue = value }
private fun pollVersionOf(state: MutableIntState) = state.intValue
/**
 * Both names return errorMessage's result unchanged; archiveMessage exposes it to the rest of the
 * module.
 */
private fun messageOf(error: Throwable) = errorMessage(error)
internal fun archiveMessage(error: Throwable) = errorMessage(error)

/** The delivery time as "yyyy-MM-dd HH:mm" (ISO text cut at the minute). */
internal fun assessmentCreatedAtText(value: String): String = value.take(16).replace('T', ' ')

/** The three delivery steps (建档, 加企微, 发送) with the current one marked; compact in the report's delivery bar. */
@Composable
internal fun AssessmentProgressSteps(progress: String, compact: Boolean = false) {
    // Progress text becomes a rank. The steps below count as done by comparing against it.
    val rank = AssessmentListRules.rank(progress)
    // Step i counts as done when the rank is at least i + 1. Rank 2 marks the first two steps done
    // and leaves the third open.
    val done = listOf(rank >= 1, rank >= 2, rank >= 3)
    Row(
        Modifier
            .padding(horizontal = if (compact) 0.dp else 20.dp, vertical = if (compact) 0.dp else 8.dp)
            .testTag("assessment.progress.steps"),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The labels come from the list rules for this progress. Each index also reads done, which
        // has three entries.
        AssessmentListRules.steps(progress).forEachIndexed { index, label ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(if (compact) 20.dp else 26.dp)
                        .background(if (done[index]) hopuSuccess else hopuInk.copy(alpha = 0.07f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The active step is the one whose index equals the rank, which is the first
                    // step not yet done: with rank 1, index 1 is active. The compact bar never
                    // marks an active step.
                    AssessmentArchiveFlowStep(done, index, active = !compact && index == rank)
                }
                Text(
                    label,
                    color = if (done[index]) hopuInk else hopuWarmGray,
                    style = if (compact) hopuFontCaption else hopuFontFootnote,
                )
            }
        }
    }
}
