package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuFollowupFeedbackOptionDTO
import com.lorvetec.workbench.android.api.HopuFollowupItemDetailDTO

import kotlinx.coroutines.launch

/**
 * Red used for stop hints, errors and the confirm-stop action.
 */
private val Alert = Color(0xFFC23B3B)

@Composable
fun FollowupFeedbackSheet(api: HopuApiClient, itemId: String, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var detail by remember { mutableStateOf<HopuFollowupItemDetailDTO?>(null) }
    var channel by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var selectedCode by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmStop by remember { mutableStateOf(false) }

    // Keyed on itemId, so a new item reloads its detail. With an empty channel list the selected
    // channel falls back to "wecom".
    LaunchedEffect(itemId) {
        runCatching { api.followupItem(itemId) }
            .onSuccess { detail = it; channel = it.channels.firstOrNull() ?: "wecom" }
            .onFailure { error = it.message }
    }

    FollowupSheetScaffold(onDismiss = onDismiss, tag = "followupPlan.feedback.sheet") {
        val current = detail
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).padding(bottom = 22.dp)) {
            Box(Modifier.fillMaxWidth()) {
                Text(
                    text = if (current?.isAutoCompleted() == true) "补一条反馈" else "填写反馈",
                    color = hopuInk,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                // clip comes before clickable so the ripple is round. The padding after clickable
                // widens the tap area around the glyph.
                Text(
                    "✕",
                    color = hopuWarmGray,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .clip(CircleShape)
                        .clickable(onClick = onDismiss)
                        .testTag("followupPlan.feedback.close")
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
            if (current != null) {
                // A group target takes precedence over channelGroup. Any channelGroup other than
                // "wecom" is labelled as manual contact.
                Text(
                    "${current.patientName} · ${followupDetailTitleChip(current)} · ${if (current.isGroupTarget) "企微服务群" else if (current.channelGroup == "wecom") "企微" else "手动联系"}",
                    color = hopuWarmGray,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                )
            }
            Spacer(Modifier.height(11.dp))
            FollowupDivider()
            Spacer(Modifier.height(13.dp))

            // detail stays null until the load succeeds, so the spinner covers both loading and a
            // failed load.
            if (current == null) {
                Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = hopuPrimary)
                }
            } else {
                // weight(1f) lets the options scroll inside the leftover height, so the submit
                // button stays at the bottom of the sheet.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    // Tabs are shown only when there is more than one channel to pick from. With a
                    // single channel, the one picked on load is used.
                    if (current.channels.size > 1) {
                        FollowupSegmented(
                            current.channels.map { it to channelTabLabel(it) },
                            channel,
                            onChannelSelected = { channel = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("followupPlan.feedback.tab.")
                                .padding(bottom = 11.dp),
                            testPrefix = "followupPlan.feedback.tab.",
                        )
                    }

                    // Selection is ignored while a submit is in flight.
                    val chip: @Composable (HopuFollowupFeedbackOptionDTO, Boolean) -> Unit = { option, destructive ->
                        FeedbackChip(
                            title = option.title,
                            selected = option.code == selectedCode,
                            destructive = destructive,
                        ) {
                            if (!submitting) selectedCode = option.code
                        }
                    }

                    // Inline channels flatten all groups into one chip row, keeping each option's
                    // group so stop styling still applies. Other channels list each group under
                    // its own hint.
                    if (current.isInlineFor(channel)) {
                        val inlineOptions = current.flatOptionsFor(channel)
                        FlowRowCompat(spacing = 6.dp) {
                            inlineOptions.forEach { (option, group) ->
                                chip(option, group.outcome == "stop")
                            }
                        }
                        // The red hint appears only when the selected chip comes from a "stop"
                        // group. It shows that group's hint, and is empty otherwise.
                        val hint = inlineOptions
                            .firstOrNull { (option, group) -> group.outcome == "stop" && option.code == selectedCode }
                            ?.second?.hint.orEmpty()
                        if (hint.isNotEmpty()) {
                            Spacer(Modifier.height(6.dp))
                            Text(hint, color = Alert, fontSize = 11.sp, modifier = Modifier.testTag("followupPlan.feedback.stopHint"))
                        }
                        Spacer(Modifier.height(10.dp))
                    } else {
                        current.groupsFor(channel).forEach { group ->
                            Text(group.hint, color = hopuWarmGray, fontSize = 11.sp)
                            Spacer(Modifier.height(6.dp))
                            FlowRowCompat(spacing = 6.dp) {
                                group.options.forEach { option ->
                                    chip(option, group.outcome == "stop")
                                }
                            }
                            Spacer(Modifier.height(10.dp))
                        }
                    }

                    FollowupNoteField(note) { note = it }
                    error?.let {
                        Spacer(Modifier.height(9.dp))
                        Text(it, color = Alert, fontSize = 12.sp)
                    }
                }
                Spacer(Modifier.height(13.dp))

                val canSubmit = selectedCode.isNotEmpty() && !submitting
                // The stop check uses the grouped options for the channel in both layouts. A
                // selected code that belongs to any "stop" group routes the submit through the
                // confirmation dialog.
                val requestConfirmStop = current.groupsFor(channel).any { group ->
                    group.outcome == "stop" && group.options.any { it.code == selectedCode }
                }
                // submitting is set before the launch so chip taps and the submit button go inert
                // at once. Only a failure clears it again, which lets the user retry. After
                // success it stays set and onDone takes over.
                val submitNow: () -> Unit = {
                    submitting = true
                    error = null
                    scope.launch {
                        runCatching { api.submitFollowupFeedback(itemId, channel, selectedCode, note) }
                            .onSuccess { onDone(it) }
                            .onFailure {
                                error = it.message
                                submitting = false
                            }
                    }
                }
                if (confirmStop) {
                    // Dismissing or cancelling only closes the dialog and keeps the selection.
                    // Confirming closes it first, then submits.
                    AlertDialog(
                        onDismissRequest = { confirmStop = false },
                        title = { Text("终止任务") },
                        text = { Text("终止后不会写入已触达反馈。") },
                        modifier = Modifier.testTag("followupPlan.feedback.confirmStop"),
                        confirmButton = {
                            TextButton(
                                modifier = Modifier.testTag("followupPlan.feedback.confirmStop.confirm"),
                                onClick = {
                                    confirmStop = false
                                    submitNow()
                                },
                            ) { Text("确认终止", color = Alert) }
                        },
                        dismissButton = {
                            TextButton(
                                modifier = Modifier.testTag("followupPlan.feedback.confirmStop.cancel"),
                                onClick = { confirmStop = false },
                            ) { Text("取消") }
                        },
                    )
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (canSubmit) hopuPrimary else hopuWarmGray.copy(alpha = 0.16f))
                        .testTag("followupPlan.feedback.submit")
                        .clickable(enabled = canSubmit) {
                            // Stop options ask for confirmation before submitting.
                            if (requestConfirmStop) confirmStop = true else submitNow()
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "提交",
                        color = if (canSubmit) Color.White else hopuWarmGrayLight,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
