/*
 * Renders a titled, scrollable list of filter choices with an extra leading entry that stands for
 * no filter. Each row is a tappable surface whose click handler is built from the row's value, the
 * current selection, the change callback and the shared picker visibility state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A null selected means the unfiltered entry is the current choice.
 */
private class PatientOwnerFilterRowContent(
    private val title: String,
    private val options: List<String>,
    private val selected: String?,
    private val onChange: (String?) -> Unit,
    private val showPicker: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(top = 16.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = title,
                style = PatientFilterTextStyle,
                color = hopuInk,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
            // Using weight with fill = false lets the list shrink to fit its content but stop at
            // the height left below the title, so only the options scroll.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .weight(1f, fill = false)
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A leading null entry stands for the unfiltered choice.
                (listOf(null) + options).forEach { value ->
                    val selectedValue = selected == value
                    // Equality also matches null. With options A and B the rows are null, A and B,
                    // and a null selection highlights only the first row.
                    Surface(
                        onClick = remember(value, selected, onChange) {
                            // Remembered per row, so the handler is reused across recompositions
                            // until the value, selection or callback changes.
                            PatientOwnerFilterRowOptionClick(
                                value = value,
                                selected = selected,
                                onChange = onChange,
                                showPicker = showPicker,
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = hopuSystemGray6,
                    ) {
                        // The row body receives the highlight flag and the raw value, which is
                        // null for the unfiltered row.
                        PatientOwnerOptionContent(selectedValue, value)
                    }
                }
            }
        }
    }
}
