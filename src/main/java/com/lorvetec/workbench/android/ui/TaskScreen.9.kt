/*
 * Small private setters each replace the whole value of one Compose state holder with the value
 * passed in: one per DTO type, plus Int, Float and String holders. Because they write through the
 * snapshot state, composables that read a holder are recomposed after it changes.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuFullMouthRecordDTO
import com.lorvetec.workbench.android.api.HopuPanoramicSyncJobDTO
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuRecordingProfileImpactsDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.api.HopuTaskStatusCountsDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO

/**
 * Passing null clears the task, and this is the only setter here whose holder accepts null.
 */
private fun setTask(state: MutableState<HopuTaskDTO?>, value: HopuTaskDTO?) {
    state.value = value
}

private fun setPanoramicSyncJob(
    state: MutableState<HopuPanoramicSyncJobDTO>,
    value: HopuPanoramicSyncJobDTO
) {
    state.value = value
}

private fun setFullMouthRecord(
    state: MutableState<HopuFullMouthRecordDTO>,
    value: HopuFullMouthRecordDTO
) {
    state.value = value
}

private fun setRecording(state: MutableState<HopuRecordingDTO>, value: HopuRecordingDTO) {
    state.value = value
}

private fun setRecordingProfileImpacts(
    state: MutableState<HopuRecordingProfileImpactsDTO>,
    value: HopuRecordingProfileImpactsDTO
) {
    state.value = value
}

/**
 * The list is stored as given, without copying, and an empty list is stored like any other.
 */
private fun setTranscriptSegments(
    state: MutableState<List<HopuTranscriptSegmentDTO>>,
    value: List<HopuTranscriptSegmentDTO>
) {
    state.value = value
}

private fun setPatient(state: MutableState<HopuPatientDTO>, value: HopuPatientDTO) {
    state.value = value
}

private fun setTaskStatusCounts(
    state: MutableState<HopuTaskStatusCountsDTO>,
    value: HopuTaskStatusCountsDTO
) {
    state.value = value
}

/**
 * Writes intValue on the primitive-specialised holder, so the Int is not boxed.
 */
private fun setInt(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Writes floatValue for the same reason, so the Float is not boxed.
 */
private fun setFloat(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

/**
 * The text is stored unchanged, with no trimming or checks, so an empty string replaces the
 * previous text.
 */
private fun setText(state: MutableState<String>, value: String) {
    state.value = value
}
