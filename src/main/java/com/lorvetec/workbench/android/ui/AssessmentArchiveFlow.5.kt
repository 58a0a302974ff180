package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuAssessmentDeliveryDTO
import com.lorvetec.workbench.android.api.HopuAssessmentPhonePrecheckDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the advisor QR card and the delivery progress for an archived assessment. When both are
 * present, the live delivery overrides the report's stored flags. The retry and send actions write
 * their results back into the shared states.
 */
@Composable
private fun qrPane(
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
    // The delivery's flag wins when a delivery is loaded. Otherwise the report's flag is used, and
    // a null report flag counts as not added.
    val added = delivery?.wechatAdded ?: (report.wechatAdded == true)
    val progress = delivery?.progress ?: AssessmentListRules.progress(report)
    // Only the "sent" progress value counts as completed. Any other value, including an unknown
    // one, leaves the flow open.
    val completed = progress == "sent"
    val qrStatus = delivery?.qrStatus ?: report.advisorQrStatus.orEmpty()
    // A QR failure counts only while the customer has not added the advisor. Once added, a failed
    // or unconfigured QR status no longer hides the progress text or shows the retry button.
    val failed = setOf("failed", "not_configured", "missing_userid").contains(qrStatus) && !added
    // A blank delivery URL is treated like a missing one, so the fallback from qrUrlState is used
    // instead.
    val qrUrl = delivery?.advisorQrUrl?.ifBlank { null } ?: fallbackQrUrl(qrUrlState)
    // Any stage not listed here, including no delivery at all, reads as still waiting for the
    // scan.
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
                    // Before archiving, only a placeholder is drawn. The headline text, retry
                    // button, progress list and Done button all stay hidden too.
                    if (!isEnabled(archivedState)) {
                        HopuIcon(IosSymbols.QrCode2, contentDescription = null, modifier = Modifier.size(120.dp), tint = hopuWarmGray)
                        Text("完成建档后显示企微二维码", style = hopuFontFootnote)
                    } else if (conflict) {
                        HopuIcon(IosSymbols.QrCode2, contentDescription = null, modifier = Modifier.size(64.dp), tint = hopuPrimary)
                    } else if (!qrUrl.isBlank() && !failed) {
                        SubcomposeAsyncImage(
                            model = qrUrl,
                            contentDescription = "企微二维码",
                            modifier = Modifier.size(232.dp).testTag("assessment.archive.qr.image"),
                            loading = { CircularProgressIndicator() },
                            success = { SubcomposeAsyncImageContent() },
                            error = { HopuIcon(IosSymbols.QrCode2, contentDescription = null, modifier = Modifier.size(64.dp), tint = hopuWarmGray) },
                        )
                    } else {
                        // Without an image, this box keeps the image's 232dp footprint and shows
                        // added, failed or pending, in that order of precedence.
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
                    // The retry button appears only after archiving, and only when the QR has
                    // failed without a binding conflict.
                    if (isEnabled(archivedState) && failed && !conflict) {
                        Button(
                            onClick = {
                                scope.launch {
                                    busyState.value = true
                                    setThirdText(errorState, null)
                                    runCatching { api.retryAssessmentAdvisorQr(report.id) }
                                        .onSuccess { setDelivery(deliveryState, it) }
                                        .onFailure { setThirdText(errorState, it.message) }
                                    // This runs after both success and failure, because
                                    // runCatching keeps the error from escaping. The shared
                                    // deadline cell always gets the current time, and the poll
                                    // version always changes after a retry.
                                    deadline[0] = System.currentTimeMillis()
                                    pollVersionState.intValue += 1
                                    // busyState is cleared only after the call settles, so the
                                    // button stays disabled and shows its busy label for the whole
                                    // request.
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
                if (isEnabled(archivedState)) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (completed) hopuSuccess.copy(alpha = 0.06f) else Color.White)
                            .padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        HorizontalDivider(color = Color(0xFFECDFD0))
                        val steps = listOf("手机号已登记", if (!added) "等待客户扫码添加企业微信" else "客户已添加企业微信", "欢迎语与报告已发送")
                        // These flags line up with the step labels by index. The first step is
                        // always done.
                        val done = listOf(true, added, completed)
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
                        if (added && !completed) {
                            Text("待发送", color = hopuWarmGray, style = hopuFontFootnote)
                        }
                        // The polling hint shows only while the flow is still waiting for a scan.
                        if (!added && !conflict && !failed) {
                            Text("每3秒自动更新，客户添加后自动发送", color = hopuWarmGray, style = hopuFontCaption)
                        }
                        delivery?.let { value ->
                            if (!completed && !value.error.isBlank() && (!failed || conflict)) {
                                Text(value.error, color = hopuPrimary, style = hopuFontFootnote)
                            }
                            if (!value.sendAfter.isBlank()) {
                                Text("预计发送：" + assessmentCreatedAtText(value.sendAfter), style = hopuFontFootnote)
                            }
                            // canSend comes from the delivery. The button is still hidden once the
                            // report is sent or while the binding conflicts.
                            if (value.canSend && !completed && !conflict) {
                                OutlinedButton(
                                    onClick = {
                                        scope.launch {
                                            // The check runs inside the coroutine, so a tap is
                                            // ignored if another operation set busyState before
                                            // the launch ran.
                                            if (isBusy(busyState)) return@launch
                                            sendingState.value = true
                                            setThirdText(errorState, null)
                                            runCatching { api.sendAssessmentDelivery(report.id) }
                                                .onSuccess {
                                                    setDelivery(deliveryState, it)
                                                    // After a successful send, the local feedback is
                                                    // cleared so an older message cannot reappear under
                                                    // the server's sendStatus.
                                                    setSecondText(sendFeedbackState, null)
                                                }
                                                .onFailure { setThirdText(errorState, it.message) }
                                            sendingState.value = false
                                            // As with the QR retry, the deadline and poll version
                                            // are updated whether or not the send succeeded.
                                            deadline[0] = System.currentTimeMillis()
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
                        // Feedback priority: nothing once sent, then the in-flight text, then the
                        // text mapped from the server's sendStatus, then the locally kept message.
                        val feedback = if (completed) {
                            null
                        } else if (isSending(sendingState)) {
                            "正在提交报告，请稍候。"
                        } else {
                            // A missing sendStatus is passed as an empty string.
                            AssessmentListRules.sendFeedback(delivery?.sendStatus ?: "") ?: feedbackText(sendFeedbackState)
                        }
                        feedback?.let {
                            Text(it, modifier = Modifier.testTag("assessment.archive.sendFeedback"), color = hopuPrimary, style = hopuFontFootnote)
                        }
                        errorText(errorState)?.let {
                            Text(it, color = hopuPrimary, style = hopuFontFootnote)
                        }
                    }
                }
            }
        }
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
