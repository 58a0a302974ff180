package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuFollowupItemDetailDTO
import com.lorvetec.workbench.android.api.HopuFollowupVisitAnalysisDTO

private fun readDetail(state: MutableState<HopuFollowupItemDetailDTO?>): HopuFollowupItemDetailDTO? = state.value
internal fun readNote(state: MutableState<String>): String = state.value
internal fun readDraft(state: MutableState<String>): String = state.value
private fun isBusy(state: MutableState<Boolean>): Boolean = state.value
internal fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isSaving(state: MutableState<Boolean>): Boolean = state.value
internal fun setSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value
internal fun setExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readAnalysis(state: MutableState<HopuFollowupVisitAnalysisDTO?>): HopuFollowupVisitAnalysisDTO? = state.value
internal fun isEditing(state: MutableState<Boolean>): Boolean = state.value
internal fun setEditing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readSummary(state: MutableState<String>): String = state.value
private fun readError(state: MutableState<String>): String = state.value
private fun readBaseline(state: MutableState<String>): String = state.value
internal fun isDirty(state: MutableState<Boolean>): Boolean = state.value
internal fun setDirty(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isOpen(state: MutableState<Boolean>): Boolean = state.value
internal fun setOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readHint(state: MutableState<String>): String = state.value
internal fun isLoaded(state: MutableState<Boolean>): Boolean = state.value
internal fun setLoaded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// The note is only replaced when forced or when the user has not changed it from the last loaded message.
private fun applyDetail(
    note: MutableState<String>,
    baseline: MutableState<String>,
    dirty: MutableState<Boolean>,
    detail: MutableState<HopuFollowupItemDetailDTO?>,
    dto: HopuFollowupItemDetailDTO,
    force: Boolean,
) {
    // An empty note counts as unedited, so it is filled even without force. Force overwrites any
    // user edit and clears dirty.
    if (force || (note.value.isEmpty() || note.value == baseline.value)) {
        note.value = dto.message
        dirty.value = false
    }
    // Baseline moves to the newest message even when an edited note is kept, so later reloads
    // compare against what the server last sent. A kept edit still differs from it and stays
    // protected.
    baseline.value = dto.message
    detail.value = dto
}

/**
 * Force defaults to false, so routine refreshes keep unsaved edits.
 */
internal suspend fun reloadDetail(
    client: HopuApiClient,
    itemId: String,
    note: MutableState<String>,
    baseline: MutableState<String>,
    dirty: MutableState<Boolean>,
    detail: MutableState<HopuFollowupItemDetailDTO?>,
    force: Boolean = false,
) {
    // Any exception from the fetch is caught and dropped. Note, baseline, dirty and detail then
    // stay exactly as they were.
    runCatching { client.followupItem(itemId) }.onSuccess { applyDetail(note, baseline, dirty, detail, it, force) }
}

internal fun Modifier.followupInsetBox(): Modifier =
    fillMaxWidth()
        .clip(RoundedCornerShape(9.dp))
        .background(hopuFollowupInset)
        .padding(horizontal = 12.dp, vertical = 10.dp)

@Composable
private fun FollowupSection(title: String, trailing: @Composable (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // Clip and border use the same 13dp shape so the border follows the rounded background.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(hopuCard)
            .border(1.dp, hopuFollowupHairline, RoundedCornerShape(13.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        // The title's weight(1f) takes the leftover width, pushing the trailing slot to the row's
        // end at its natural size. Without trailing, the title spans the full row.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = hopuWarmGray, fontSize = 11.5.sp, modifier = Modifier.weight(1f))
            trailing?.invoke()
        }
        Spacer(Modifier.height(8.dp))
        content()
    }
}
