package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

// The advanced filter dialog, which lays out its surface and hosts the filter content inside it.
@Composable
private fun PatientAdvancedFilterDialog(
    selectedStage: String,
    selectedSource: String,
    selectedIntent: String,
    selectedDealPossibility: String,
    selectedProjectValue: String,
    selectedCustomerLevel: String,
    selectedOwner: String,
    selectedSalesOwner: String,
    selectedDoctorOwner: String,
    selectedAssessmentFilter: String,
    selectedWechatFilter: String,
    sourceOptions: List<String>,
    ownerOptions: List<String>,
    salesOwnerOptions: List<String>,
    doctorOwnerOptions: List<String>,
    matchedCount: Int,
    onStageChange: (String) -> Unit,
    onSourceChange: (String) -> Unit,
    onIntentChange: (String) -> Unit,
    onDealPossibilityChange: (String) -> Unit,
    onProjectValueChange: (String) -> Unit,
    onCustomerLevelChange: (String) -> Unit,
    onOwnerChange: (String) -> Unit,
    onSalesOwnerChange: (String) -> Unit,
    onDoctorOwnerChange: (String) -> Unit,
    onAssessmentFilterChange: (String) -> Unit,
    onWechatFilterChange: (String) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Without usePlatformDefaultWidth = false the platform caps the dialog's width, so the
    // fractional sizes below would be taken from that narrower window instead of the screen. Back
    // presses and outside taps call onDismiss, and the dialog stays shown until the caller stops
    // composing it.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The fractions are of the dialog window, leaving a thin margin where the scrim shows; on
        // a 400dp-wide screen the surface is 384dp wide.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .fillMaxHeight(0.94f),
            shape = RoundedCornerShape(20.dp),
            color = hopuBackground,
        ) {
            // No filter state is held here: each selection comes from the caller and each change
            // goes straight back, so a pick only shows once the caller recomposes with the new
            // value.
            PatientAdvancedFilterContent(
                onReset = onReset,
                onDismiss = onDismiss,
                selectedStage = selectedStage,
                onStageChange = onStageChange,
                sourceOptions = sourceOptions,
                selectedSource = selectedSource,
                onSourceChange = onSourceChange,
                selectedAssessmentFilter = selectedAssessmentFilter,
                onAssessmentFilterChange = onAssessmentFilterChange,
                selectedWechatFilter = selectedWechatFilter,
                onWechatFilterChange = onWechatFilterChange,
                selectedIntent = selectedIntent,
                onIntentChange = onIntentChange,
                selectedDealPossibility = selectedDealPossibility,
                onDealPossibilityChange = onDealPossibilityChange,
                selectedProjectValue = selectedProjectValue,
                onProjectValueChange = onProjectValueChange,
                selectedCustomerLevel = selectedCustomerLevel,
                onCustomerLevelChange = onCustomerLevelChange,
                ownerOptions = ownerOptions,
                selectedOwner = selectedOwner,
                onOwnerChange = onOwnerChange,
                salesOwnerOptions = salesOwnerOptions,
                selectedSalesOwner = selectedSalesOwner,
                onSalesOwnerChange = onSalesOwnerChange,
                doctorOwnerOptions = doctorOwnerOptions,
                selectedDoctorOwner = selectedDoctorOwner,
                onDoctorOwnerChange = onDoctorOwnerChange,
                matchedCount = matchedCount
            )
        }
    }
}
