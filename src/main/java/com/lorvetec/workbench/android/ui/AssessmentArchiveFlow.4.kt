package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuAssessmentPhonePrecheckDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import kotlinx.coroutines.CoroutineScope

// Phone-entry pane: the phone display, the keypad and the submit controls.
@Composable
private fun phonePane(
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
    lastQrUrl: MutableState<String?>,
    syncedProgress: MutableState<String?>,
    keypadMode: Boolean
) {
    Column(
        Modifier
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(dto.customerName, color = hopuInk, style = hopuFontHeadline)
        Text(
            listOfNotNull(
                dto.gender,
                dto.age?.let { if (it.contains("岁")) it else "$it岁" },
                dto.siteName
            ).filter { it.isNotBlank() }.joinToString(" · "),
            color = hopuWarmGray,
            style = hopuFontFootnote
        )
        Text("输入客户手机号，生成专属口腔健康评估档案", color = hopuWarmGray, style = hopuFontFootnote)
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
            // The guardian flag is frozen once archived or while a submit is running, matching the
            // phone field.
            Checkbox(
                checked = guardian.value,
                onCheckedChange = { guardian.value = it },
                modifier = Modifier.testTag("assessment.archive.guardian"),
                enabled = !archived.value && !busy.value
            )
            Text("这是家长的手机号", style = hopuFontFootnote)
        }
        if (verifying.value) Text("正在核对手机号", style = hopuFontFootnote)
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
        // The format error waits for at least one digit, so an empty field shows only the
        // placeholder.
        if (phone.value.length > 0 && !valid) Text("请输入正确的11位手机号", color = Color.Red, style = hopuFontCaption)
        if (!archived.value) {
            // Submitting needs a valid number and a finished precheck result, with no check or
            // submit running, so the precheck message is always on screen before the archive is
            // created.
            Button(
                onClick = { submit(valid, scope, precheck, busy, client, dto, onUpdated, error, phone, guardian, archived, lastQrUrl, syncedProgress) },
                modifier = Modifier.fillMaxWidth().height(52.dp).testTag("assessment.archive.submit"),
                enabled = valid && precheck.value != null && !verifying.value && !busy.value
            ) { Text(if (busy.value) "正在建档" else "确认建档") }
            // The keypad only shows before archiving, so its buttons need to check busy but not
            // archived.
            if (keypadMode) {
                // The blank key pads the last row so "0" sits under "8"; it is disabled through
                // isNotEmpty, so it never appends anything.
                listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", "⌫")).forEach { keys ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        keys.forEach { key ->
                            OutlinedButton(
                                onClick = {
                                    when {
                                        // Backspace on an empty number leaves it empty. Digits
                                        // beyond 11 are ignored rather than replacing the last
                                        // one.
                                        key == "⌫" -> phone.value = phone.value.dropLast(1)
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
        error.value?.let { Text(it, modifier = Modifier.testTag("assessment.archive.error"), color = Color.Red, style = hopuFontFootnote) }
    }
}
