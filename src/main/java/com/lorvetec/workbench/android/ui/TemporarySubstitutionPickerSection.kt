/*
 * Shows the absent-nurse and substitute-nurse fields. Tapping either one only writes a key into
 * the shared picker state and opens nothing itself.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.TemporarySubstitutionPickerSection(
    absent: MutableState<PairingStaffSelection?>,
    picker: MutableState<String?>,
    substitute: MutableState<PairingStaffSelection?>,
) {
    // Shows the chosen name, or a please-choose placeholder while the selection is null.
    PairingSelectionField(
        label = "请假护士",
        value = absent.value?.name ?: "请选择",
        testTag = "doctorNursePairing.editor.absent",
        onClick = { picker.value = "absent" },
    )
    // Both fields write to one picker state, so it holds only the key of the field tapped last.
    PairingSelectionField(
        label = "替班护士",
        value = substitute.value?.name ?: "请选择",
        testTag = "doctorNursePairing.editor.substitute",
        onClick = { picker.value = "substitute" },
    )
}
