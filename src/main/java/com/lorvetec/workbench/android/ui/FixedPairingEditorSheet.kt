/*
 * Builds the fixed-pairing editor and filter sheets, each of which edits local remembered state
 * and hands the result out only on save or apply. Small accessor functions read and write the
 * editor's MutableState holders, so separately declared action and field pieces can share the same
 * state. Each sheet opens a staff picker dialog by setting a string picker state to "doctor" or
 * "nurse", and closes it by setting that state back to empty.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuDoctorNursePairingDTO
import com.lorvetec.workbench.android.api.HopuDoctorNursePairingWriteDTO
import java.time.LocalDate
import kotlinx.coroutines.launch

// The editor sheet's state, read and written by its pieces (FixedPairingSaveAction, PairingEditorFields, the change
// handlers).
internal fun fixedPairingEditorSheetDoctor(state: MutableState<PairingStaffSelection?>) = state.value
internal fun fixedPairingEditorSheetNurse(state: MutableState<PairingStaffSelection?>) = state.value
internal fun fixedPairingEditorSheetEffectiveFrom(state: MutableState<String>) = state.value
internal fun fixedPairingEditorSheetEffectiveTo(state: MutableState<String>) = state.value
internal fun fixedPairingEditorSheetHasEffectiveTo(state: MutableState<Boolean>) = state.value
internal fun fixedPairingEditorSheetSetEffectiveFrom(state: MutableState<String>, value: String) { state.value = value }
internal fun fixedPairingEditorSheetSetEffectiveTo(state: MutableState<String>, value: String) { state.value = value }
internal fun fixedPairingEditorSheetSetHasEffectiveTo(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun fixedPairingEditorSheetSetPicker(state: MutableState<String>, value: String) { state.value = value }
internal fun fixedPairingEditorSheetSetError(error: MutableState<String?>, message: String?) { error.value = message }
internal fun fixedPairingEditorSheetSetSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Writes the pairing screen's selected tab; the screen's effects keyed on the tab react to this
 * like any other tab change.
 */
internal fun doctorNursePairingScreenSetSelectedTab(selectedTab: MutableState<PairingTab>, tab: PairingTab) {
    selectedTab.value = tab
}

/** Creates or edits a fixed pairing; save stays disabled until a doctor and a nurse are chosen. */
@Composable
internal fun FixedPairingEditorSheet(
    target: PairingEditorTarget,
    api: HopuApiClient,
    onDismiss: () -> Unit,
    onSave: suspend (HopuDoctorNursePairingWriteDTO) -> Result<HopuDoctorNursePairingDTO>,
) {
    // Null when creating; otherwise its values seed every field below.
    val row = (target as? PairingEditorTarget.Edit)?.row
    // These remember calls have no keys, so the fields take the target's values only on first
    // composition; the pairing screen drops the sheet when its target becomes null, so the next
    // opening starts fresh.
    val doctor = remember { mutableStateOf(row?.let { PairingStaffSelection(it.doctorUserId, it.doctorName) }) }
    val nurse = remember { mutableStateOf(row?.let { PairingStaffSelection(it.nurseUserId, it.nurseName) }) }
    val picker = remember { mutableStateOf("") }
    // A new pairing starts today, written as LocalDate's yyyy-MM-dd text.
    val effectiveFrom = remember { mutableStateOf(row?.effectiveFrom ?: LocalDate.now().toString()) }
    val effectiveTo = remember { mutableStateOf(row?.effectiveTo.orEmpty()) }
    // The end-date switch starts on only when the edited row has an end date; otherwise
    // effectiveTo stays empty.
    val hasEffectiveTo = remember { mutableStateOf(row?.effectiveTo != null) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    PairingSheet(
        title = if (row == null) "新增固定搭配" else "编辑固定搭配",
        onDismiss = onDismiss,
        footer = {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                HopuCapsuleButton(
                    "取消",
                    Modifier.weight(1f).testTag("doctorNursePairing.editor.cancel"),
                    onClick = onDismiss,
                )
                Button(
                    onClick = {
                        fixedPairingEditorSheetSetError(error, null)
                        fixedPairingEditorSheetSetSaving(saving, true)
                        val action = FixedPairingSaveAction(
                            onSave,
                            doctor,
                            nurse,
                            effectiveFrom,
                            effectiveTo,
                            hasEffectiveTo,
                            error,
                            saving,
                        )
                        scope.launch { action.invoke() }
                    },
                    enabled = doctor.value != null && nurse.value != null && !saving.value,
                    modifier = Modifier.weight(1f).testTag("doctorNursePairing.editor.save"),
                    colors = ButtonDefaults.buttonColors(containerColor = hopuPrimary),
                    content = { PairingEditorSaveLabelContent(saving.value, "保存")(this) },
                )
            }
        },
    ) {
        // The staff fields get the two selections together with the picker state; the date fields
        // follow them.
        PairingEditorFields(doctor, picker, nurse).invoke(this)
        FixedPairingEditorSheetContent(effectiveFrom, effectiveTo, hasEffectiveTo)(this)
        error.value?.let {
            Text(
                it,
                color = hopuDanger,
                style = hopuFontFootnote,
                modifier = Modifier.testTag("doctorNursePairing.editor.error"),
            )
        }
    }
    // picker is empty while no dialog is open. Choosing someone stores the selection and closes
    // the dialog, and the trailing lambda closes it without changing anything.
    when (picker.value) {
        "doctor" -> PairingStaffPickerDialog(
            api,
            "doctor",
            "选择医生",
            doctor.value,
            { doctor.value = it; picker.value = "" },
        ) {
            picker.value = ""
        }
        "nurse" -> PairingStaffPickerDialog(
            api,
            "nurse",
            "选择护士",
            nurse.value,
            { nurse.value = it; picker.value = "" },
        ) {
            picker.value = ""
        }
    }
}

/** The fixed-pairing filter: doctor, nurse and status, applied together. */
@Composable
internal fun FixedPairingFilterSheet(
    initial: FixedPairingFilters,
    api: HopuApiClient,
    onDismiss: () -> Unit,
    onApply: (FixedPairingFilters) -> Unit,
) {
    // Edits go to a draft seeded once from initial, so nothing reaches the screen until apply, and
    // dismissing simply drops the draft.
    val draft = remember { mutableStateOf(initial) }
    val picker = remember { mutableStateOf("") }
    // Reset puts default filters into the draft only; the screen sees them only if apply follows.
    PairingSheet(
        title = "筛选固定搭配",
        onDismiss = onDismiss,
        footer = {
            PairingFilterFooter(onReset = { draft.value = FixedPairingFilters() }, onApply = { onApply(draft.value) })
        },
    ) {
        PairingSelectionField(
            "医生",
            draft.value.doctor?.name ?: "全部",
            "doctorNursePairing.filter.doctor",
            remember { FixedPairingFilterSheetDoctorChoice(picker) },
        )
        PairingSelectionField(
            "护士",
            draft.value.nurse?.name ?: "全部",
            "doctorNursePairing.filter.nurse",
            remember { FixedPairingFilterSheetNurseChoice(picker) },
        )
        FixedPairingFilterSectionContent(draft)(this)
    }
    // Choosing someone copies the draft with just that person replaced, keeping the other filters.
    when (picker.value) {
        "doctor" -> PairingStaffPickerDialog(
            api,
            "doctor",
            "选择医生",
            draft.value.doctor,
            { draft.value = draft.value.copy(doctor = it); picker.value = "" },
        ) {
            picker.value = ""
        }
        "nurse" -> PairingStaffPickerDialog(
            api,
            "nurse",
            "选择护士",
            draft.value.nurse,
            { draft.value = draft.value.copy(nurse = it); picker.value = "" },
        ) {
            picker.value = ""
        }
    }
}
