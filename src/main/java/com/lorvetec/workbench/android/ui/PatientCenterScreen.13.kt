package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate

// Custom date range bottom sheet: the user picks a start and end date and
// confirms or cancels the selection.
@Composable
private fun PatientCustomDateRangeSheet(
    initialStart: String,
    initialEnd: String,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate, LocalDate) -> Unit,
) {
    val today = LocalDate.now()
    var startDate by remember(initialStart) {
        // An unparseable initialStart falls back to seven days before today. Keying on
        // initialStart re-parses when the caller passes a new value, discarding local picks.
        mutableStateOf(runCatching { LocalDate.parse(initialStart) }.getOrNull() ?: today.minusDays(7))
    }
    var endDate by remember(initialEnd) {
        mutableStateOf(runCatching { LocalDate.parse(initialEnd) }.getOrNull() ?: today)
    }
    // This is not keyed on the initial dates, so it keeps its value across those changes and
    // begins at Start.
    var editingBound by remember { mutableStateOf(PatientTimeRangeBound.Start) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = hopuCard,
        dragHandle = null,
        modifier = Modifier.testTag("patientList.timeRange.bottomSheet"),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding(),
        ) {
            HopuSheetGrabber()
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "按时间筛选",
                    style = hopuFontHeadline,
                    color = hopuInk,
                )
                // Cancel is aligned to the start edge over the centered title and uses the same
                // onDismiss as a swipe-away.
                HopuTopCancelButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .testTag("patientList.timeRange.cancel.button"),
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    PatientTimeRangeEndpoint(
                        label = "开始",
                        value = startDate,
                        selected = editingBound == PatientTimeRangeBound.Start,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("patientList.timeRange.start.button"),
                        onClick = { editingBound = PatientTimeRangeBound.Start },
                    )
                    PatientTimeRangeEndpoint(
                        label = "结束",
                        value = endDate,
                        selected = editingBound == PatientTimeRangeBound.End,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("patientList.timeRange.end.button"),
                        onClick = { editingBound = PatientTimeRangeBound.End },
                    )
                }
                val selectDate = { picked: LocalDate ->
                    when (editingBound) {
                        PatientTimeRangeBound.Start -> {
                            startDate = picked
                            // A start chosen after the current end drags the end forward, so start
                            // never exceeds end. For example, start day 3 and end day 5, then
                            // picking day 9 gives 9 to 9.
                            if (endDate.isBefore(picked)) endDate = picked
                            // After a start is picked, editing moves to the end bound. The key
                            // below then rebuilds the picker for the end date.
                            editingBound = PatientTimeRangeBound.End
                        }

                        PatientTimeRangeBound.End -> {
                            // An end picked before the start swaps the bounds instead of being
                            // rejected. With start day 10, picking day 3 gives 3 to 10.
                            if (picked.isBefore(startDate)) {
                                endDate = startDate
                                startDate = picked
                            } else {
                                endDate = picked
                            }
                        }
                    }
                }
                // Recreate the picker whenever the edited bound changes.
                key(editingBound) {
                    PatientGraphicalDatePicker(
                        selectedDate = if (editingBound == PatientTimeRangeBound.Start) startDate else endDate,
                        minDate = if (editingBound == PatientTimeRangeBound.End) startDate else null,
                        maxDate = if (editingBound == PatientTimeRangeBound.Start) endDate else null,
                        modifier = Modifier.fillMaxWidth(),
                        onSelect = selectDate,
                    )
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(top = 4.dp, bottom = 12.dp),
            ) {
                val shape = RoundedCornerShape(14.dp)
                // The order is normalized again here, so onConfirm always receives start on or
                // before end. Start day 12 with end day 5 is sent as (5, 12).
                val confirmSelection = {
                    val start = if (startDate.isAfter(endDate)) endDate else startDate
                    val end = if (endDate.isBefore(startDate)) startDate else endDate
                    onConfirm(start, end)
                }
                Button(
                    onClick = confirmSelection,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .testTag("patientList.timeRange.confirm.button"),
                    shape = shape,
                ) {
                    Text("确定")
                }
            }
        }
    }
}
