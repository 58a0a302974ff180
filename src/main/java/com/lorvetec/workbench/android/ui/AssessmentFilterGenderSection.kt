/*
 * Draws the gender filter as two toggle pills. The caller owns the selection and receives every
 * change through onGenderChange, where null means no gender filter.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class AssessmentFilterGenderSection(
    private val selectedGender: String?,
    private val onGenderChange: (String?) -> Unit,
) {
    @Composable
    operator fun invoke() {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FilterPillIos(
                label = "男",
                selected = selectedGender == "男",
                contentDescription = "assessmentFilter.gender.male",
                accessibilityLabel = "男",
                onClick = { onGenderChange(if (selectedGender == "男") null else "男") },
            )
            FilterPillIos(
                label = "女",
                selected = selectedGender == "女",
                contentDescription = "assessmentFilter.gender.female",
                accessibilityLabel = "女",
                onClick = { onGenderChange(if (selectedGender == "女") null else "女") },
            )
        }
    }
}
