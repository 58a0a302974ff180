/*
 * Stacks four titled value-filter rows, separated by dividers, and wires each row to its own
 * selected value and change callback from the caller. The second and third rows reuse
 * patientStrengthOptions, so their choices match while their selections stay independent.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable

@Composable
internal fun androidx.compose.foundation.layout.ColumnScope.PatientValueFilterContent(
    selectedIntent: String,
    onIntentChange: (String) -> Unit,
    selectedDealPossibility: String,
    onDealPossibilityChange: (String) -> Unit,
    selectedProjectValue: String,
    onProjectValueChange: (String) -> Unit,
    selectedCustomerLevel: String,
    onCustomerLevelChange: (String) -> Unit,
) {
    PatientValueFilterRow(
        title = "意向等级",
        options = patientIntentOptions,
        selected = selectedIntent,
        onSelected = onIntentChange,
    )
    Divider(color = hopuBorderSubtle)
    PatientValueFilterRow(
        title = "成交可能",
        options = patientStrengthOptions,
        selected = selectedDealPossibility,
        onSelected = onDealPossibilityChange,
    )
    Divider(color = hopuBorderSubtle)
    PatientValueFilterRow(
        title = "项目价值",
        options = patientStrengthOptions,
        selected = selectedProjectValue,
        onSelected = onProjectValueChange,
    )
    Divider(color = hopuBorderSubtle)
    // Only this row passes optionLabel, a lambda that appends 级 to each option string; an option
    // A, for example, becomes A级.
    PatientValueFilterRow(
        title = "客户等级",
        options = patientCustomerLevelOptions,
        selected = selectedCustomerLevel,
        onSelected = onCustomerLevelChange,
        optionLabel = { "${it}级" },
    )
}
