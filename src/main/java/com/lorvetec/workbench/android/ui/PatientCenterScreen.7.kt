package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PatientTimeWindowTextStyle = TextStyle(
    fontSize = 12.5.sp,
    lineHeight = 16.sp,
)

// State accessors for the toggles of PatientQuickFilter.
private fun patientQuickFilterRead194(state: MutableState<Boolean>): Boolean = state.value

private fun patientQuickFilterWrite195(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun patientQuickFilterRead197(state: MutableState<Boolean>): Boolean = state.value

private fun patientQuickFilterWrite198(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun PatientTimeWindowModeSheet(
    currentMode: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("patientList.timeMode.bottomSheet"),
        containerColor = hopuBackground,
    ) {
        // The 288.dp height has to hold the grabber, the 52.dp header, three 58.dp rows with two
        // 10.dp gaps and 12.dp bottom padding: 52 + 174 + 20 + 12 = 258.dp, plus the grabber.
        Column(Modifier.fillMaxWidth().height(288.dp)) {
            HopuSheetGrabber()
            // The title and the close button share one Box, so the title stays centred whatever
            // the button's width.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .padding(horizontal = 18.dp),
            ) {
                Text(
                    text = "新增时间",
                    color = hopuInk,
                    fontWeight = FontWeight.SemiBold,
                    style = PatientTimeWindowTextStyle,
                )
                // Closing with this button runs the same onDismiss as a swipe or scrim tap.
                HopuCapsuleButton(
                    "关闭",
                    Modifier.align(Alignment.CenterEnd).testTag("patientList.timeMode.close.button"),
                    style = PatientTimeWindowTextStyle,
                    onClick = onDismiss,
                )
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp).padding(bottom = 12.dp),
            ) {
                // If currentMode matches none of these keys, no row shows as selected.
                listOf(
                    Triple("week", "周新增", "最近 7 天新增患者"),
                    Triple("month", "月新增", "最近 1 个月新增患者"),
                    Triple("custom", "按时间筛选", "自定义开始和结束日期"),
                ).forEach { (mode, title, description) ->
                    val icon = when (mode) {
                        "week" -> IosSymbols.CalendarBadgeClock
                        "month" -> IosSymbols.CalendarMonth
                        else -> IosSymbols.EditCalendar
                    }
                    // The test tag is built from the displayed title rather than the mode key, so
                    // changing a title also changes the tag tests look up. onSelect receives the
                    // key ("week", "month" or "custom"), not the title.
                    PatientTimeModeRow(
                        icon = icon,
                        label = title,
                        description = description,
                        selected = currentMode == mode,
                        modifier = Modifier
                            .height(58.dp)
                            .testTag("patientList.timeMode.$title.button"),
                        onClick = { onSelect(mode) },
                    )
                }
            }
        }
    }
}
