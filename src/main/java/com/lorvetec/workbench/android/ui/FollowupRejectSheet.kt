package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuFollowupItemDetailDTO

/** 「不该发」: pick a reason (and a note), then the item is taken off — neither done nor missed. */
@Composable
fun FollowupRejectSheet(
    api: HopuApiClient,
    dto: HopuFollowupItemDetailDTO,
    onDismiss: () -> Unit,
    onChanged: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val code = remember(dto.itemId) { mutableStateOf("") }
    val note = remember(dto.itemId) { mutableStateOf("") }
    val submitting = remember(dto.itemId) { mutableStateOf(false) }
    val errorText = remember(dto.itemId) { mutableStateOf<String?>(null) }
    FollowupSheetScaffold(onDismiss = onDismiss, tag = "followupPlan.reject.sheet") {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("这一条不该发", color = hopuInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text("${dto.patientName} · ${followupDetailTitleChip(dto)}", color = hopuWarmGray, fontSize = 12.sp)
            FollowupDivider()
            FlowRowCompat(6.dp) { FollowupRejectReasonList(dto, code, submitting) }
            BasicTextField(
                value = note.value, onValueChange = FollowupRejectNoteChange(note),
                modifier = Modifier.followupInsetBox().testTag("followupPlan.reject.note"),
                textStyle = TextStyle(color = hopuInk, fontSize = 12.5.sp), cursorBrush = SolidColor(hopuPrimary),
            )
            errorText.value?.let {
                Text(it, Modifier.testTag("followupPlan.reject.error"), color = Color(0xFFC23B3B), fontSize = 12.sp)
            }
            Spacer(Modifier.height(4.dp))
            FollowupButton(
                if (submitting.value) "提交中…" else "收掉这一条", true,
                Modifier.fillMaxWidth().testTag("followupPlan.reject.submit"),
                enabled = code.value.isNotEmpty() && !submitting.value,
                onClick = FollowupRejectSubmitClick(scope, submitting, api, dto, code, note, onChanged, errorText),
            )
        }
    }
}
