/*
 * Renders a compact labelled info block and supplies one-line setter functions that each write a
 * given value into a Compose state holder. The block puts a circular icon badge beside a column
 * holding a title and a bolded value, styled from the theme typography and shared hopu colour
 * values. The setters keep no state of their own: each writes straight into the MutableState or
 * MutableIntState passed in, so composables reading that holder can recompose. Many setters have
 * identical parameter types and bodies and differ only in name, so a caller selects them by name
 * alone.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuPanoramicCandidatePreviewDTO
import com.lorvetec.workbench.android.api.HopuStaffDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import java.time.LocalDate

// Draws a small icon badge beside a title and a single-line value.
@Composable
private fun SwitchboardInfoBlock(
    icon: Int,
    title: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    // One shape serves both clip and background, and clip comes first in the chain, so the tinted
    // fill is cut to the 12dp rounded corners instead of drawing square edges.
    val blockShape = RoundedCornerShape(12.dp)
    // The caller's modifier is applied before clip, background and padding, so its size or weight
    // bounds the whole block. Padding comes after background, so the 10dp by 8dp inset lies inside
    // the tinted area.
    Row(
        modifier = modifier
            .clip(blockShape)
            .background(hopuSecondary.copy(alpha = .6f))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 24dp circle around a 12dp icon leaves a 6dp margin on each side, with contentAlignment
        // keeping the icon centred.
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(hopuPrimary.copy(alpha = .12f)),
            contentAlignment = Alignment.Center,
        ) {
            HopuIcon(icon, null, Modifier.size(12.dp), hopuPrimary)
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                style = MaterialTheme.typography.labelSmall,
                color = hopuWarmGray,
            )
            // Only the value line is capped at one line and ellipsised, so a long value cannot
            // make the block taller; the title line has no such cap.
            Text(
                value,
                style = MaterialTheme.typography.bodyMedium,
                color = hopuInk,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Setters for the state holders used by TasksScreen.
fun assignTaskList2(
    state: MutableState<List<HopuTaskDTO>>,
    value: List<HopuTaskDTO>
) {
    // The whole list reference is replaced. Readers see a change only through a new assignment
    // like this one, because the holder tracks writes to value, not changes inside a list.
    state.value = value
}

private fun assignStaffList5(
    state: MutableState<List<HopuStaffDTO>>,
    value: List<HopuStaffDTO>
) {
    state.value = value
}

private fun assignText11(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun assignCounter14(
    state: MutableIntState,
    value: Int
) {
    // Writes through intValue, so the Int is stored in the MutableIntState without being boxed.
    state.intValue = value
}

fun assignText17(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

fun assignText20(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

fun assignTaskTab23(
    state: MutableState<TaskTab>,
    value: TaskTab
) {
    state.value = value
}

fun assignCategoryFilter26(
    state: MutableState<TaskCategoryFilter>,
    value: TaskCategoryFilter
) {
    state.value = value
}

fun assignStatusFilter29(
    state: MutableState<VisitTaskStatusFilter>,
    value: VisitTaskStatusFilter
) {
    state.value = value
}

fun assignJourneyWindow32(
    state: MutableState<JourneyWindow>,
    value: JourneyWindow
) {
    state.value = value
}

fun assignDate35(
    state: MutableState<LocalDate>,
    value: LocalDate
) {
    state.value = value
}

fun assignDate38(
    state: MutableState<LocalDate>,
    value: LocalDate
) {
    state.value = value
}

fun assignTask41(
    state: MutableState<HopuTaskDTO?>,
    value: HopuTaskDTO?
) {
    // A null argument clears the held task. The setter passes it through unchanged, leaving null
    // handling to whatever reads the state.
    state.value = value
}

fun assignTask44(
    state: MutableState<HopuTaskDTO?>,
    value: HopuTaskDTO?
) {
    state.value = value
}

fun assignTask47(
    state: MutableState<HopuTaskDTO?>,
    value: HopuTaskDTO?
) {
    state.value = value
}

fun assignTask50(
    state: MutableState<HopuTaskDTO?>,
    value: HopuTaskDTO?
) {
    state.value = value
}

fun assignTask53(
    state: MutableState<HopuTaskDTO?>,
    value: HopuTaskDTO?
) {
    state.value = value
}

fun assignTask59(
    state: MutableState<HopuTaskDTO?>,
    value: HopuTaskDTO?
) {
    state.value = value
}

fun assignFeedbackMode62(
    state: MutableState<TaskCompletionFeedbackMode?>,
    value: TaskCompletionFeedbackMode?
) {
    // A null argument leaves no feedback mode selected. The value is stored as given, with no
    // check against the current task.
    state.value = value
}

fun assignText65(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

fun assignTask68(
    state: MutableState<HopuTaskDTO?>,
    value: HopuTaskDTO?
) {
    state.value = value
}

fun assignTask71(
    state: MutableState<HopuTaskDTO?>,
    value: HopuTaskDTO?
) {
    state.value = value
}

fun assignTask74(
    state: MutableState<HopuTaskDTO?>,
    value: HopuTaskDTO?
) {
    state.value = value
}

fun assignTask77(
    state: MutableState<HopuTaskDTO?>,
    value: HopuTaskDTO?
) {
    state.value = value
}

fun assignTask83(
    state: MutableState<HopuTaskDTO?>,
    value: HopuTaskDTO?
) {
    state.value = value
}

fun assignVisitAction86(
    state: MutableState<VisitTaskAction?>,
    value: VisitTaskAction?
) {
    // A null argument clears any pending visit action, and a non-null one replaces the previous
    // action outright.
    state.value = value
}

fun assignText89(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

fun assignText92(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun assignTask95(
    state: MutableState<HopuTaskDTO?>,
    value: HopuTaskDTO?
) {
    state.value = value
}

private fun assignText98(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun assignRecordingDecision107(
    state: MutableState<PendingConsultantRecordingDecision?>,
    value: PendingConsultantRecordingDecision?
) {
    // A null argument drops any pending recording decision. A new decision overwrites an earlier
    // one without merging the two.
    state.value = value
}

private fun assignTask110(
    state: MutableState<HopuTaskDTO?>,
    value: HopuTaskDTO?
) {
    state.value = value
}

private fun assignText113(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

fun assignText116(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun assignBusyNotice119(
    state: MutableState<PanoramicBusyNotice?>,
    value: PanoramicBusyNotice?
) {
    // A null argument removes the busy notice. Any non-null notice replaces the current one.
    state.value = value
}

fun assignCandidatePreview122(
    state: MutableState<HopuPanoramicCandidatePreviewDTO?>,
    value: HopuPanoramicCandidatePreviewDTO?
) {
    // A null argument clears the candidate preview. The DTO is stored by reference, as received.
    state.value = value
}
