/*
 * Shows a bottom sheet where staff record the result of a phone spot check on one task and submit
 * it. Three state values drive it: the chosen verdict code, an optional note and a submitting
 * flag. The submitting flag locks the verdict buttons, the note field and the submit button while
 * a request runs. The verdict buttons set the code, and the submit button sends the code, the
 * trimmed note and the task's id and rowVersion through session.api on a coroutine. On success the
 * caller's onSubmitted runs. On failure the error shows and the form unlocks for another try.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.launch

/**
 * onDismiss is wired only to the close mark, and onSubmitted is called only after the API call
 * returns without throwing.
 */
@Composable
fun SpotCheckFeedbackSheet(
    session: AppSession,
    task: HopuTaskDTO,
    onDismiss: () -> Unit,
    onSubmitted: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // An empty string means no verdict is chosen yet. Otherwise it holds one of "passed", "failed"
    // or "unreachable", set by the buttons below.
    var verdict by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // When true, the verdict taps, the note field and the submit button are all inert, so a second
    // request can't start while one is in flight.
    var submitting by remember { mutableStateOf(false) }
    // A null value hides the error line. It is set only from a failed submit.
    var errorText by remember { mutableStateOf<String?>(null) }

    // weight(1f) lets the scrolling column take the space left over, so the submit column after it
    // sits outside the scroll.
    FollowupSheetScaffold(onDismiss, "todo.spotCheck.sheet") {
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 18.dp),
        ) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // With indication set to null, tapping the close mark shows no ripple.
                val i = remember { MutableInteractionSource() }
                Text("电话核实结果", color = hopuInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                Text("✕", color = hopuIosSecondaryLabel, modifier = Modifier.align(Alignment.CenterEnd)
                    .clickable(interactionSource = i, indication = null, onClick = onDismiss).padding(6.dp))
            }
            // Blank or missing parts are dropped before joining. For example, name "A" and tail
            // "1234" give "A · 尾号 1234", a blank name gives "尾号 1234", and if both are missing the
            // line is empty.
            val line = listOfNotNull(task.patientName?.takeIf { it.isNotBlank() }, task.spotCheck?.phoneTail?.takeIf { it.isNotBlank() }?.let { "尾号 $it" }).joinToString(" · ")
            Text(line, color = hopuIosSecondaryLabel, fontSize = 12.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 3.dp, bottom = 12.dp))
            Text("问一句：今天门诊有同事给您打过电话吗？", color = hopuIosSecondaryLabel, fontSize = 12.sp)

            // 3 个判定按钮：通过 / 不通过 / 未接通
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                // Each triple is the code sent to the API, the label shown and the tone colour. A
                // selected button is filled with its tone; an unselected one gets a faint tint and
                // border of it.
                listOf(Triple("passed", "通过", hopuSuccess), Triple("failed", "不通过", hopuDanger), Triple("unreachable", "未接通", hopuIosSecondaryLabel))
                    .forEach { (code, label, tone) ->
                        val selected = verdict == code
                        // Each button remembers its own interaction source, so the three buttons
                        // never share press state.
                        val i = remember { MutableInteractionSource() }
                        Text(
                            label,
                            color = if (selected) Color.White else tone,
                            fontSize = 14.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (selected) tone else tone.copy(alpha = 0.06f))
                                .border(1.dp, if (selected) tone else tone.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
                                .clickable(interactionSource = i, indication = null) { if (!submitting) verdict = code }
                                .padding(vertical = 9.dp)
                                .testTag("todo.spotCheck.verdict.$code"),
                        )
                    }
            }

            // The placeholder text changes when "failed" is chosen. The note stays optional for
            // every verdict, since submit checks only the verdict.
            OutlinedTextField(
                value = note, onValueChange = { note = it },
                enabled = !submitting,
                placeholder = { Text(if (verdict == "failed") "例：患者说今天没人联系过他（建议填一句）" else "原因（选填）：例：患者说没接到，但知道有这回事", fontSize = 13.sp) },
                textStyle = TextStyle(color = hopuInk, fontSize = 13.sp),
                colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White),
                shape = RoundedCornerShape(9.dp),
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp).testTag("todo.spotCheck.note"),
            )
            // This warning appears only while "failed" is selected and disappears as soon as
            // another verdict is picked.
            if (verdict == "failed") Text("不通过会进今晚运营日报的回访警告。", color = hopuDanger, fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp))
            errorText?.let { Text(it, color = hopuDanger, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)) }
        }

        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
            // The guard in onClick repeats the enabled condition, so a stray click during
            // recomposition still can't send twice.
            Button(
                onClick = {
                    if (verdict.isEmpty() || submitting) return@Button
                    submitting = true
                    scope.launch {
                        try {
                            // The note is trimmed, so a note of only spaces is sent as an empty
                            // string.
                            session.api.submitSpotCheckResult(task.id, verdict, note.trim(), task.rowVersion)
                            // submitting is left true on success, so the sheet stays locked until
                            // the caller closes it.
                            onSubmitted()
                        } catch (e: Exception) {
                            // If the exception has no message, a fixed retry prompt is shown.
                            // Resetting submitting re-enables the form so the same verdict can be
                            // sent again.
                            errorText = e.message ?: "提交失败，请重试"
                            submitting = false
                        }
                    }
                },
                enabled = verdict.isNotEmpty() && !submitting,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = hopuPrimary, disabledContainerColor = hopuWarmGray.copy(alpha = 0.16f)),
                modifier = Modifier.fillMaxWidth().padding(top = 13.dp).height(46.dp).testTag("todo.spotCheck.submit"),
            ) {
                // While the request runs, the label changes to show progress, even though the
                // button itself is disabled then.
                Text(if (submitting) "提交中…" else "提交", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
