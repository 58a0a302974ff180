/*
 * Lays out the patient filter sheet as three stacked parts: a fixed header with reset and close
 * buttons, a scrolling body of five titled cards, and a footer button that shows the match count.
 * The function keeps no state of its own. Every current selection arrives as a parameter and every
 * change goes back through its paired callback, so the caller owns the filter state and must
 * recompute matchedCount. Each card only forwards its slice of those values to a dedicated content
 * composable. Close and the footer button both call onDismiss, and only onReset is offered for
 * clearing selections.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Parameters come in selected-value and change-callback pairs. Option lists are passed only for
 * source and the three owner filters; the stage, assessment and value cards receive just the
 * current value and its callback.
 */
@Composable
internal fun PatientAdvancedFilterDialogContent(
    onReset: () -> Unit,
    onDismiss: () -> Unit,
    selectedStage: String,
    onStageChange: (String) -> Unit,
    sourceOptions: List<String>,
    selectedSource: String,
    onSourceChange: (String) -> Unit,
    selectedAssessmentFilter: String,
    onAssessmentFilterChange: (String) -> Unit,
    selectedWechatFilter: String,
    onWechatFilterChange: (String) -> Unit,
    selectedIntent: String,
    onIntentChange: (String) -> Unit,
    selectedDealPossibility: String,
    onDealPossibilityChange: (String) -> Unit,
    selectedProjectValue: String,
    onProjectValueChange: (String) -> Unit,
    selectedCustomerLevel: String,
    onCustomerLevelChange: (String) -> Unit,
    ownerOptions: List<String>,
    selectedOwner: String,
    onOwnerChange: (String) -> Unit,
    salesOwnerOptions: List<String>,
    selectedSalesOwner: String,
    onSalesOwnerChange: (String) -> Unit,
    doctorOwnerOptions: List<String>,
    selectedDoctorOwner: String,
    onDoctorOwnerChange: (String) -> Unit,
    matchedCount: Int
) {
    // The outer Column stacks header, body and footer in that order. When the Column is given a
    // bounded height, the body's weight gives it the height that is left, which keeps the footer
    // at the bottom.
    Column {
        HopuSheetGrabber()

        // A Box lets the three header children overlap. The title is centered on the full row
        // width, so it stays put when the reset or close labels differ in width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 18.dp)
        ) {
            Text(
                text = "筛选",
                modifier = Modifier.align(Alignment.Center),
                color = hopuInk,
                fontWeight = FontWeight.Bold,
                style = PatientFilterTextStyle
            )
            // Reset is aligned to the start edge and close to the end edge, and both use the same
            // padding and style. The test tags are the strings Compose UI tests use to find these
            // nodes.
            HopuCapsuleButton(
                text = "重置",
                modifier = Modifier.align(Alignment.CenterStart).testTag("patientFilter.reset.button"),
                style = PatientFilterTextStyle,
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                onClick = onReset
            )
            HopuCapsuleButton(
                text = "关闭",
                modifier = Modifier.align(Alignment.CenterEnd).testTag("patientFilter.close.button"),
                style = PatientFilterTextStyle,
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                onClick = onDismiss
            )
        }

        // Modifier order matters here. Weight comes before verticalScroll, so the scroll viewport
        // is the leftover height. The two padding calls come after it, so the padding sits inside
        // the scrolled content and moves with it instead of framing the viewport.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 6.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(PatientFilterCardSpacing)
        ) {
            // Every card gets the shared title style and title spacing. The stage card forwards
            // only the selected stage and its callback.
            HopuAreaCard(
                title = "阶段",
                icon = IosSymbols.Flag,
                titleStyle = PatientFilterTextStyle,
                titleBottomSpacing = PatientFilterContentSpacing
            ) {
                PatientStageFilterContent(
                    selectedStage = selectedStage,
                    onStageChange = onStageChange
                )
            }

            HopuAreaCard(
                title = "来源",
                icon = IosSymbols.Inbox,
                titleStyle = PatientFilterTextStyle,
                titleBottomSpacing = PatientFilterContentSpacing
            ) {
                PatientSourceFilterContent(
                    options = sourceOptions,
                    selectedSource = selectedSource,
                    onSourceChange = onSourceChange
                )
            }

            // This card carries two independent filters, assessment and Wechat, each with its own
            // value and callback.
            HopuAreaCard(
                title = "驻点评估",
                icon = IosSymbols.FindInPage,
                titleStyle = PatientFilterTextStyle,
                titleBottomSpacing = PatientFilterContentSpacing
            ) {
                PatientAssessmentFilterContent(
                    selectedAssessmentFilter = selectedAssessmentFilter,
                    onAssessmentFilterChange = onAssessmentFilterChange,
                    selectedWechatFilter = selectedWechatFilter,
                    onWechatFilterChange = onWechatFilterChange
                )
            }

            // Four separate value filters share one card. Each one is wired to its own callback,
            // so changing intent does not pass through the deal, project value or customer level
            // callbacks.
            HopuAreaCard(
                title = "价值评估",
                icon = IosSymbols.BarChart,
                titleStyle = PatientFilterTextStyle,
                titleBottomSpacing = PatientFilterContentSpacing
            ) {
                PatientValueFilterContent(
                    selectedIntent = selectedIntent,
                    onIntentChange = onIntentChange,
                    selectedDealPossibility = selectedDealPossibility,
                    onDealPossibilityChange = onDealPossibilityChange,
                    selectedProjectValue = selectedProjectValue,
                    onProjectValueChange = onProjectValueChange,
                    selectedCustomerLevel = selectedCustomerLevel,
                    onCustomerLevelChange = onCustomerLevelChange
                )
            }

            // The three owner filters each receive their own option list, so the general, sales
            // and doctor owner choices can offer different names.
            HopuAreaCard(
                title = "归属",
                icon = IosSymbols.Person,
                titleStyle = PatientFilterTextStyle,
                titleBottomSpacing = PatientFilterContentSpacing
            ) {
                PatientOwnerFilterContent(
                    ownerOptions = ownerOptions,
                    selectedOwner = selectedOwner,
                    onOwnerChange = onOwnerChange,
                    salesOwnerOptions = salesOwnerOptions,
                    selectedSalesOwner = selectedSalesOwner,
                    onSalesOwnerChange = onSalesOwnerChange,
                    doctorOwnerOptions = doctorOwnerOptions,
                    selectedDoctorOwner = selectedDoctorOwner,
                    onDoctorOwnerChange = onDoctorOwnerChange
                )
            }
        }

        // The footer sits outside the scrolling Column, so it stays visible while the cards
        // scroll. Its label reads matchedCount on each recomposition; for example, a count of 12
        // yields "查看 12 位患者".
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(hopuCard)
                .padding(horizontal = 16.dp, vertical = 10.dp)
        ) {
            // Applying the filters simply closes the sheet; the list already reflects the selection.
            HopuPrimaryActionButton(
                text = "查看 ${matchedCount} 位患者",
                modifier = Modifier.testTag("patientFilter.apply.button"),
                textStyle = PatientFilterTextStyle,
                height = 44.dp,
                onClick = onDismiss
            )
        }
    }
}
