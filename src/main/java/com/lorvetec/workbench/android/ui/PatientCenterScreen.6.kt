package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuPatientStatsDTO

// Quick filter card of the patient centre: the total, time-window and stage tiles,
// and the time-mode and custom date range sheets.
@Composable
private fun PatientQuickFilter(
    stats: HopuPatientStatsDTO?,
    selectedStage: String?,
    timeWindow: String?,
    isTimeFilterActive: Boolean,
    customStart: String?,
    customEnd: String?,
    onStageChange: (String) -> Unit,
    onTimeFilterActiveChange: (Boolean) -> Unit,
    onTimeWindowChange: (String) -> Unit,
    onCustomStartChange: (String) -> Unit,
    onCustomEndChange: (String) -> Unit,
    onClearStage: () -> Unit
) {
    // These use remember, not rememberSaveable, so an open sheet does not survive activity
    // recreation.
    var showCustomDateRange by remember { mutableStateOf(false) }
    var showTimeModeOptions by remember { mutableStateOf(false) }

    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = hopuCard),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, hopuBorderSubtle)
    ) {
        Column(verticalArrangement = Arrangement.Top) {
            Row(
                modifier = Modifier.padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                PatientStatTile(
                    label = "总数",
                    value = stats?.totalCount?.toString() ?: "-",
                    highlighted = !isTimeFilterActive && selectedStage == null,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("patientList.total.button"),
                    iconRes = IosSymbols.Group,
                    onClick = {
                        onClearStage()
                        onTimeFilterActiveChange(false)
                    }
                )
                PatientStatTile(
                    label = patientTimeWindowLabel(timeWindow, customStart, customEnd),
                    value = stats?.windowCount?.toString() ?: "-",
                    highlighted = isTimeFilterActive,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("patientList.timeMode.button"),
                    valueTestTag = "patientList.timeCount.button",
                    iconRes = IosSymbols.CalendarMonth,
                    enabled = true,
                    onClick = {
                        onTimeFilterActiveChange(true)
                        showTimeModeOptions = true
                    }
                )
            }

            Divider(
                modifier = Modifier.padding(horizontal = 12.dp),
                color = Color.Black.copy(alpha = 0.08f)
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 8.dp, top = 4.dp, end = 8.dp, bottom = 7.dp),
                verticalArrangement = Arrangement.Top
            ) {
                // Options come in rows of up to four. Because each tile has weight(1f), a shorter
                // last row spreads its tiles wider: six options give rows of 4 and 2, and each of
                // the last two takes half the width.
                getPatientStageOptions().chunked(4).forEach { rowOptions ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        rowOptions.forEach { option ->
                            PatientStageTile(
                                option = option,
                                value = option.countIn(stats?.stageCounts.orEmpty()),
                                highlighted = selectedStage == option.apiValue,
                                onClick = { onStageChange(option.apiValue) },
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("patientList.stage.${option.code}.button")
                            )
                        }
                    }
                }
            }
        }
    }

    if (showTimeModeOptions) {
        PatientTimeWindowModeSheet(
            selectedMode = timeWindow,
            onDismiss = { showTimeModeOptions = false },
            onSelect = { selectedMode ->
                showTimeModeOptions = false
                if (selectedMode == "custom") {
                    // Choosing "custom" only opens the date range sheet. The time window stays
                    // unchanged until a range is applied, so dismissing that sheet keeps the
                    // earlier window.
                    showCustomDateRange = true
                } else {
                    onTimeWindowChange(selectedMode)
                }
            }
        )
    }

    if (showCustomDateRange) {
        PatientCustomDateRangeSheet(
            customStart = customStart,
            customEnd = customEnd,
            onDismiss = { showCustomDateRange = false },
            onApply = { start, end ->
                onCustomStartChange(start.toString())
                onCustomEndChange(end.toString())
                onTimeWindowChange("custom")
                showCustomDateRange = false
            }
        )
    }
}
