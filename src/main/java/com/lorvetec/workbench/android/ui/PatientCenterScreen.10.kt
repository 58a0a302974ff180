package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PatientFilterTextStyle = TextStyle(fontSize = 12.5.sp, lineHeight = 16.sp)
/**
 * Shared by both chip flows so wrapped rows keep the same vertical gap in each.
 */
private val PatientFilterWrappedRowSpacing = 8.dp

/**
 * Titled chip row; labelFor defaults to patientValueLabel, and options, selected and onChange pass
 * through unchanged.
 */
@Composable
private fun PatientValueFilterRow(
    title: String,
    options: List<String>,
    selected: String,
    onChange: (String) -> Unit,
    labelFor: (String) -> String = ::patientValueLabel,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            title,
            color = hopuWarmGray,
            style = PatientFilterTextStyle,
            fontWeight = FontWeight.SemiBold
        )
        // Drop the minimum touch target size so the chips wrap tightly.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(PatientFilterWrappedRowSpacing)
            ) {
                PatientValueFilterChips(
                    options = options,
                    labelFor = labelFor,
                    selected = selected,
                    onSelect = onChange,
                )
            }
        }
    }
}

/**
 * Same wrapping chip layout as the titled row, but with no title and no labelFor.
 */
@Composable
private fun PatientFilterChipFlow(
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    // Material3 otherwise enforces a 48dp minimum touch size, padding each chip and widening the
    // gaps between wrapped rows.
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(PatientFilterWrappedRowSpacing)
        ) {
            PatientFilterChips(options = options, selected = selected, onSelect = onSelect)
        }
    }
}
