/*
 * Two sheets for temporary nurse substitutions: an editor that collects an absent nurse, a
 * substitute nurse and a date range and saves them through `onSave` in a coroutine, and a filter
 * that edits a draft of `SubstitutionFilters` and hands it out only when the user applies it. Both
 * open the shared staff picker by writing a key into a local `picker` state. The `when` at the end
 * of each function reads that key to decide which picker dialog to show, and picking or dismissing
 * resets the key so the dialog closes. The editor's save path passes the selection, date, error
 * and saving state holders to `TemporarySubstitutionSaveAction`.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuNurseTemporarySubstitutionMutationDTO
import com.lorvetec.workbench.android.api.HopuNurseTemporarySubstitutionWriteDTO
import java.time.LocalDate
import kotlinx.coroutines.launch

/** Creates or edits a temporary substitution; save stays disabled until both nurses are chosen. */
@Composable
internal fun TemporarySubstitutionEditorSheet(
    target: SubstitutionEditorTarget,
    api: HopuApiClient,
    onDismiss: () -> Unit,
    onSave: suspend (HopuNurseTemporarySubstitutionWriteDTO) -> Result<HopuNurseTemporarySubstitutionMutationDTO>,
) {
    // Only an `Edit` target carries a row. For any other target the nurses start unset, the dates
    // start at today and the title reads as a new substitution.
    val row = (target as? SubstitutionEditorTarget.Edit)?.row
    val absent = remember {
        // `remember` has no keys, so these initial values are captured once. If `target` changes
        // while the sheet stays composed, the fields are not re-seeded.
        mutableStateOf(row?.let { PairingStaffSelection(it.absentNurseUserId, it.absentNurseName) })
    }
    val substitute = remember {
        mutableStateOf(row?.let { PairingStaffSelection(it.substituteNurseUserId, it.substituteNurseName) })
    }
    // Holds "absent", "substitute" or null, and the `when` at the bottom maps it to a picker
    // dialog. Null shows none.
    val picker = remember { mutableStateOf<String?>(null) }
    // `LocalDate.toString` gives the ISO form (yyyy-MM-dd). The dates are kept and edited as
    // strings, not as `LocalDate`.
    val startDate = remember { mutableStateOf(row?.startDate ?: LocalDate.now().toString()) }
    val endDate = remember { mutableStateOf(row?.endDate ?: LocalDate.now().toString()) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    PairingSheet(
        title = if (row == null) "新增临时替班" else "编辑临时替班",
        onDismiss = onDismiss,
        footer = {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Cancel only calls `onDismiss`. It stays enabled while a save is running.
                HopuCapsuleButton(
                    "取消",
                    Modifier.weight(1f).testTag("doctorNursePairing.editor.cancel"),
                    onClick = onDismiss,
                )
                // Clearing the error and setting `saving` before launching turns the button off on
                // the next frame, because `enabled` requires `!saving`. This stops a second tap
                // from starting a second save.
                Button(
                    onClick = {
                        error.value = null
                        saving.value = true
                        scope.launch {
                            // The save action receives the state holders themselves, so it can
                            // write `error` and `saving` after `onSave` returns.
                            TemporarySubstitutionSaveAction(
                                onSave,
                                absent,
                                substitute,
                                startDate,
                                endDate,
                                error,
                                saving,
                            )
                        }
                    },
                    enabled = absent.value != null && substitute.value != null && !saving.value,
                    modifier = Modifier.weight(1f).testTag("doctorNursePairing.editor.save"),
                    colors = ButtonDefaults.buttonColors(containerColor = hopuPrimary),
                    content = { PairingEditorSaveLabelContent(saving.value, "保存")(this) },
                )
            }
        },
    ) {
        // The picker section gets `picker`, so tapping a nurse field there is what opens one of
        // the dialogs below.
        TemporarySubstitutionPickerSection(absent, picker, substitute)
        TemporarySubstitutionDateSection(startDate, endDate)
        // A null error draws nothing. Any message set by the save action appears under the date
        // fields.
        error.value?.let {
            Text(
                it,
                color = hopuDanger,
                style = hopuFontFootnote,
                modifier = Modifier.testTag("doctorNursePairing.editor.error"),
            )
        }
    }
    // Choosing a nurse stores it and closes the dialog in one step. Dismissing only closes it and
    // keeps the previous choice.
    when (picker.value) {
        "absent" -> PairingStaffPickerDialog(
            api,
            "nurse",
            "选择请假护士",
            absent.value,
            { absent.value = it; picker.value = null },
        ) {
            picker.value = null
        }
        "substitute" -> PairingStaffPickerDialog(
            api,
            "nurse",
            "选择替班护士",
            substitute.value,
            { substitute.value = it; picker.value = null },
        ) {
            picker.value = null
        }
    }
}

/** The substitution filter: absent and substitute nurse, a date range and status, applied together. */
@Composable
internal fun SubstitutionFilterSheet(
    initial: SubstitutionFilters,
    api: HopuApiClient,
    onDismiss: () -> Unit,
    onApply: (SubstitutionFilters) -> Unit,
) {
    // Edits go to this copy only. The caller sees them only through `onApply`, and dismissing
    // discards them.
    val draft = remember { mutableStateOf(initial) }
    // Unlike the editor, an empty string rather than null means that no picker is open.
    val picker = remember { mutableStateOf("") }
    PairingSheet(
        title = "筛选临时替班",
        onDismiss = onDismiss,
        footer = {
            PairingFilterFooter(onReset = { draft.value = SubstitutionFilters() }, onApply = { onApply(draft.value) })
        },
    ) {
        // A null nurse in the draft is shown as "全部", meaning no filter on that nurse.
        PairingSelectionField("请假护士", draft.value.absentNurse?.name ?: "全部", "doctorNursePairing.filter.absent") {
            openAbsentStaffPicker(picker)
        }
        // Built the same way as the absent-nurse field, but it writes the substitute side of the
        // draft.
        PairingSelectionField(
            "替班护士",
            draft.value.substituteNurse?.name ?: "全部",
            "doctorNursePairing.filter.substitute",
        ) {
            openSubstituteStaffPicker(picker)
        }
        // The date and status sections receive the whole draft state and replace it with copies,
        // the same way the pickers below do.
        SubstitutionDateFields(draft)
        SubstitutionStatusSection(draft)
    }
    // Each pick replaces the draft with a `copy` that changes one nurse, so the other filters are
    // kept. Both pick and dismiss set the key back to "".
    when (picker.value) {
        "absent" -> PairingStaffPickerDialog(
            api,
            "nurse",
            "选择请假护士",
            draft.value.absentNurse,
            { draft.value = draft.value.copy(absentNurse = it); picker.value = "" },
        ) {
            picker.value = ""
        }
        "substitute" -> PairingStaffPickerDialog(
            api,
            "nurse",
            "选择替班护士",
            draft.value.substituteNurse,
            { draft.value = draft.value.copy(substituteNurse = it); picker.value = "" },
        ) {
            picker.value = ""
        }
    }
}
