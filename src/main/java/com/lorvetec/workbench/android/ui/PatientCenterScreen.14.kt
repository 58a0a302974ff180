package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate

// Graphical date picker: a month header with previous and next buttons,
// a weekday row, and the grid of selectable day cells.
@Composable
private fun PatientGraphicalDatePicker(
    selectedDate: LocalDate,
    minimumDate: LocalDate?,
    maximumDate: LocalDate?,
    modifier: Modifier = Modifier,
    onDateSelected: (LocalDate) -> Unit,
) {
    // Keyed on the selected year and month only. Picking another day in the same month keeps the
    // paged month, while a selection that lands in a different month resets the view to that
    // month's first day.
    var visibleMonth by remember(selectedDate.year, selectedDate.monthValue) {
        mutableStateOf(selectedDate.withDayOfMonth(1))
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "${visibleMonth.year}年${visibleMonth.monthValue}月",
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
                style = hopuFontSubheadline,
                color = hopuInk,
                fontWeight = FontWeight.SemiBold,
            )
            // Paging is not limited by minimumDate or maximumDate. Months fully outside the range
            // simply render every day disabled.
            TextButton(
                onClick = { visibleMonth = visibleMonth.minusMonths(1) },
                modifier = Modifier
                    .size(40.dp)
                    .testTag("patientList.timeRange.previousMonth.button"),
                contentPadding = PaddingValues(0.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.ChevronLeft,
                    contentDescription = null,
                    tint = hopuInk,
                    modifier = Modifier.size(34.dp),
                )
            }
            TextButton(
                onClick = { visibleMonth = visibleMonth.plusMonths(1) },
                modifier = Modifier
                    .size(40.dp)
                    .testTag("patientList.timeRange.nextMonth.button"),
                contentPadding = PaddingValues(0.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.ChevronRight,
                    contentDescription = null,
                    tint = hopuInk,
                    modifier = Modifier.size(34.dp),
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // This order must stay Sunday-first to line up with firstWeekdaySundayZero.
            listOf("日", "一", "二", "三", "四", "五", "六").forEach { day ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(22.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = day,
                        style = hopuFontCaption,
                        color = hopuWarmGray,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }

        // ISO day-of-week runs Monday=1 to Sunday=7, so % 7 maps Sunday to 0 and Saturday to 6,
        // matching the header row that starts on Sunday. This value is also the number of leading
        // blank cells.
        val firstWeekdaySundayZero = visibleMonth.dayOfWeek.value % 7
        val daysInMonth = visibleMonth.lengthOfMonth()
        val totalCells = firstWeekdaySundayZero + daysInMonth
        // Ceiling division gives the number of week rows needed. A 31-day month starting on
        // Saturday needs 6 + 31 = 37 cells, which is 6 rows. A 28-day month starting on Sunday
        // needs exactly 4 rows.
        val weekCount = (totalCells + 6) / 7

        for (week in 0 until weekCount) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                for (weekday in 0 until 7) {
                    val cellIndex = week * 7 + weekday
                    // Cells before day 1 come out as zero or negative, and cells past the month's
                    // end come out beyond daysInMonth. Both get a Spacer of the same weight and
                    // height, so the columns stay aligned with the header.
                    val dayOfMonth = cellIndex - firstWeekdaySundayZero + 1
                    if (dayOfMonth !in 1..daysInMonth) {
                        Spacer(
                            modifier = Modifier
                                .weight(1f)
                                .height(28.dp),
                        )
                        continue
                    }
                    val date = visibleMonth.withDayOfMonth(dayOfMonth)
                    // Both bounds are inclusive, and a null bound leaves that side open. && binds
                    // tighter than ||, so each bound check is grouped correctly.
                    val enabled = !(minimumDate != null && date.isBefore(minimumDate) ||
                        maximumDate != null && date.isAfter(maximumDate))
                    val selected = date == selectedDate
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(28.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Surface(
                            onClick = { onDateSelected(date) },
                            enabled = enabled,
                            modifier = Modifier
                                .size(28.dp)
                                .testTag("patientList.timeRange.date.$date.button"),
                            shape = CircleShape,
                            color = if (selected) hopuPrimary else Color.Transparent,
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text(
                                    text = dayOfMonth.toString(),
                                    style = hopuFontSubheadline,
                                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                    color = when {
                                        // Selection is checked before enabled, so a selected date
                                        // outside the bounds still shows white on the primary
                                        // color.
                                        selected -> Color.White
                                        enabled -> hopuInk
                                        else -> hopuWarmGray.copy(alpha = 0.38f)
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
