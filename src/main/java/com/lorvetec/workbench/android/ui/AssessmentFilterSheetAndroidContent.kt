/*
 * Renders the assessment filter sheet as a composable that is invoked like a function. The sheet
 * has three parts: a fixed header with reset and close buttons, a scrollable middle holding five
 * filter sections, and a bottom bar showing the matched count next to an apply button. The class
 * keeps no state of its own. Every filter value comes in through the constructor and every edit
 * leaves through a callback, so the caller owns the state and must recreate the content for new
 * values to appear.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetec.workbench.android.api.HopuClinicSiteDTO

/**
 * Filter values are plain strings handed straight to the section composables; this class neither
 * parses nor checks them.
 */
internal class AssessmentFilterSheetAndroidContent(
    private val onClear: () -> Unit,
    private val onDismiss: () -> Unit,
    private val sites: List<HopuClinicSiteDTO>,
    private val isSitesLoading: Boolean,
    private val sitesLoadFailed: Boolean,
    private val onRetrySites: () -> Unit,
    private val selectedSiteId: String,
    private val onSiteChange: (String) -> Unit,
    private val datePreset: String,
    private val dateFrom: String,
    private val dateTo: String,
    private val onDateFromChange: (String) -> Unit,
    private val onDateToChange: (String) -> Unit,
    private val onDatePresetChange: (String) -> Unit,
    private val selectedGender: String,
    private val onGenderChange: (String) -> Unit,
    private val progress: String,
    private val onProgressChange: (String) -> Unit,
    private val dentitionStage: String,
    private val onDentitionStageChange: (String) -> Unit,
    private val matchedCount: Int
) {
    /**
     * Being an operator invoke, an instance is rendered with call syntax from inside another
     * composable.
     */
    @Composable
    operator fun invoke() {
        // Children stack as header, weighted scroll area, then bottom bar; navigationBarsPadding
        // keeps the bar clear of the system navigation bar.
        Column(
            Modifier
                .fillMaxSize()
                .navigationBarsPadding()
        ) {
            // Header: centered title with reset on the left and close on the right
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.Center
            ) {
                // The title is centered by the Box's contentAlignment, while the two buttons
                // override it with align to sit at the start and end edges.
                Text(
                    "筛选",
                    color = hopuInk,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 18.sp
                )
                // Reset only calls onClear and leaves the sheet open.
                Surface(
                    onClick = onClear,
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .height(36.dp)
                        .testTag("assessmentFilter.reset.button"),
                    shape = CircleShape,
                    color = Color.White,
                    border = BorderStroke(1.dp, hopuHairline)
                ) {
                    // fillMaxHeight stretches this box to the Surface's 36dp, so the label centers
                    // vertically inside the pill.
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .padding(horizontal = 14.dp),
                        contentAlignment = Alignment.Center
                    ) { Text("重置", color = hopuInk, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                }
                // Close calls the same onDismiss as the apply button, so the two differ only in
                // look and test tag.
                Surface(
                    onClick = onDismiss,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .height(36.dp)
                        .testTag("assessmentFilter.close.button"),
                    shape = CircleShape,
                    color = Color.White,
                    border = BorderStroke(1.dp, hopuHairline)
                ) {
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .padding(horizontal = 14.dp),
                        contentAlignment = Alignment.Center
                    ) { Text("关闭", color = hopuInk, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                }
            }
            // weight(1f) gives this column whatever height the header and bottom bar leave, which
            // keeps the bar pinned. Scroll is applied before padding, so the padding scrolls with
            // the content. The two padding calls add up, for example bottom 14dp + 16dp = 30dp.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 14.dp)
                    .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                FilterSectionIos("点位", IosSymbols.LocationOn) {
                    // Besides the selection and its callback, the loading flag, failure flag and
                    // retry callback are passed along as well.
                    SitesFilterContent(
                        sites = sites,
                        isSitesLoading = isSitesLoading,
                        sitesLoadFailed = sitesLoadFailed,
                        onRetrySites = onRetrySites,
                        selectedSiteId = selectedSiteId,
                        onSiteChange = onSiteChange
                    )
                }
                FilterSectionIos("日期", IosSymbols.CalendarMonth) {
                    // Arguments are positional and several share the type (String) -> Unit, so a
                    // reordering here would still compile while wiring the wrong callback.
                    DateFilterContent(datePreset, dateFrom, dateTo, onDateFromChange, onDateToChange, onDatePresetChange)
                }
                FilterSectionIos("性别", IosSymbols.Person) {
                    GenderFilterContent(selectedGender, onGenderChange)
                }
                FilterSectionIos("进度", IosSymbols.CheckCircle) {
                    ProgressFilterContent(progress, onProgressChange)
                }
                FilterSectionIos("年龄段", IosSymbols.Person) {
                    // The age section edits dentitionStage and reuses the same Person symbol as
                    // the gender section.
                    AgeFilterContent(dentitionStage, onDentitionStageChange)
                }
            }
            Surface(color = Color.White) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The count is shown as a bare number with no label.
                    Text("$matchedCount", color = hopuInk, fontSize = 13.sp)
                    // There is no separate commit step here: edits have already reached the caller
                    // through each section's change callback, and this button just dismisses.
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier.testTag("assessmentFilter.apply.button")
                    ) { Text("确定", fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}
