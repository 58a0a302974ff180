/*
 * Shows one patient's follow-up history inside FollowupSheetScaffold. FollowupRecordsSheet fetches
 * the records from HopuApiClient whenever patientId changes and shows a centered loading or error
 * line until data arrives. It then passes the result to FollowupRecordsBody, which scrolls a
 * summary card of per-status counts followed by one card per section, each listing its rows. A
 * row's state string picks its text colors and, through followupRecordStateColors, the colors of
 * its status pill. Test tags built from section keys, item ids, states and labels let UI tests
 * find each part.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.coroutines.cancellation.CancellationException

import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuFollowupPatientRecordsDTO
import com.lorvetec.workbench.android.api.HopuFollowupRecordRowDTO
import com.lorvetec.workbench.android.api.HopuFollowupRecordSectionDTO

@Composable
fun FollowupRecordsSheet(
    api: HopuApiClient,
    patientId: String,
    onDismiss: () -> Unit,
) {
    // Stays null until a fetch succeeds; the null case drives the loading and error view below.
    var records by remember { mutableStateOf<HopuFollowupPatientRecordsDTO?>(null) }
    var errorText by remember { mutableStateOf<String?>(null) }

    // Keyed on patientId, so a new patient cancels the running fetch and starts another.
    LaunchedEffect(patientId) {
        // Clearing both values first keeps the previous patient's records or error off screen
        // while the new fetch runs.
        records = null
        errorText = null
        runCatching { api.followupPatientRecords(patientId) }
            .onSuccess { records = it }
            .onFailure {
                // runCatching also catches the CancellationException thrown when the effect is
                // cancelled. Rethrowing it lets cancellation finish normally instead of being
                // shown as an error.
                if (it is CancellationException) throw it
                // A failure whose message is null leaves errorText null, so the loading text keeps
                // showing.
                errorText = it.message
            }
    }

    FollowupSheetScaffold(
        onDismiss = onDismiss,
        tag = "followupRecords.sheet",
    ) {
        Text(
            text = "全部随访记录",
            color = hopuInk,
            modifier = Modifier.fillMaxWidth().padding(top = 3.dp, bottom = 11.dp),
            textAlign = TextAlign.Center,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        RecordRule(hopuFollowupHairline)

        // Records win over errorText: an error shows only while no data has loaded.
        when (val data = records) {
            null -> {
                Box(
                    modifier = Modifier.fillMaxWidth().height(180.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = errorText ?: "正在取…",
                        color = hopuWarmGray,
                        fontSize = 13.sp,
                    )
                }
            }
            else -> FollowupRecordsBody(data, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
fun FollowupRecordsBody(
    records: HopuFollowupPatientRecordsDTO,
    modifier: Modifier = Modifier,
) {
    // verticalScroll comes before padding, so the padding scrolls with the content instead of
    // staying fixed around it.
    Column(
        modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(start = 13.dp, end = 13.dp, top = 12.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        FollowupRecordsSummaryCard(records)

        // The summary card still shows when there are no sections; only the section list is
        // replaced by the empty message.
        if (records.sections.isEmpty()) {
            Text(
                text = "还没有随访记录",
                color = hopuWarmGray,
                modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp)
                    .testTag("followupRecords.empty"),
                textAlign = TextAlign.Center,
                fontSize = 13.sp,
            )
        } else {
            for (section in records.sections) {
                FollowupRecordSectionCard(section)
            }
        }
    }
}

@Composable
private fun FollowupRecordsSummaryCard(records: HopuFollowupPatientRecordsDTO) {
    val summary = records.summary
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(hopuCard)
            .border(1.dp, hopuFollowupHairline, RoundedCornerShape(13.dp))
            .testTag("followupRecords.summary")
            .padding(horizontal = 13.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // alignByBaseline lines up the 17sp name and the 11sp gender/age text on one baseline
            // instead of aligning their tops.
            Text(
                text = records.patient.name,
                color = hopuInk,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.alignByBaseline(),
            )
            // An empty result means there is nothing to show, and the small text is left out.
            val genderAge = followupGenderAge(records.patient.gender, records.patient.age)
            if (genderAge.isNotEmpty()) {
                Text(
                    text = genderAge,
                    color = hopuWarmGrayLight,
                    fontSize = 11.sp,
                    modifier = Modifier.alignByBaseline(),
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each stat takes an equal weight, so the row splits evenly. With four stats each gets
            // a quarter of the width; when skipped > 0 a fifth joins and each gets a fifth.
            RecordStat(summary.contacted, "联系过", hopuInk, Modifier.weight(1f))
            RecordStat(summary.waiting, "等着发", hopuPrimary, Modifier.weight(1f))
            RecordStat(summary.expired, "过期没发", Alert, Modifier.weight(1f))
            RecordStat(summary.rejected, "不该发", hopuInk, Modifier.weight(1f))
            // A zero skipped count is hidden, while the other four counts show even at zero.
            if (summary.skipped > 0) {
                RecordStat(summary.skipped, "免跟", hopuInk, Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun RecordStat(
    value: Int,
    label: String,
    tone: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.testTag("followupRecords.stat.$label"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = value.toString(),
            color = tone,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 24.sp,
        )
        Text(
            text = label,
            color = hopuWarmGray,
            fontSize = 11.sp,
            lineHeight = 14.sp,
            modifier = Modifier.padding(top = 1.dp),
        )
    }
}

@Composable
private fun FollowupRecordSectionCard(section: HopuFollowupRecordSectionDTO) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(hopuCard)
            .border(1.dp, hopuFollowupHairline, RoundedCornerShape(13.dp))
            .testTag("followupRecords.section.${section.key}")
            .padding(horizontal = 13.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Lets the title and subtitle each keep their own measured width instead of stretching to
        // the card's width.
        TitleWithSmallPrint {
            Text(
                text = section.title,
                color = hopuInk,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("followupRecords.section.title.${section.key}"),
            )
            if (section.subtitle.isNotEmpty()) {
                Text(
                    text = section.subtitle,
                    color = hopuWarmGray,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                    modifier = Modifier.testTag("followupRecords.section.subtitle.${section.key}"),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        RecordRule(hopuFollowupHairline)
        Spacer(Modifier.height(2.dp))
        // A rule is drawn only before the second and later rows. The first row sits under the
        // hairline above, and no rule follows the last row.
        for ((index, row) in section.rows.withIndex()) {
            if (index > 0) {
                RecordRule(RowRule)
            }
            FollowupRecordRow(row)
        }
    }
}

/**
 * A section with an empty subtitle passes a single child, and the layout then fits the title
 * alone.
 */
@Composable
private fun TitleWithSmallPrint(content: @Composable () -> Unit) {
    // Stacks the title and its small print vertically, each at its own width.
    Layout(content = content) { measurables, constraints ->
        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        // Loosened constraints let each child measure narrower or shorter than the parent's
        // minimum.
        val placeables = measurables.map { it.measure(looseConstraints) }
        // Width is the widest child, kept within the parent's limits; with no children it becomes
        // the parent's minimum width. Example: a 120px title and a 200px subtitle give width 200.
        val width = (placeables.maxOfOrNull { it.width } ?: 0)
            .coerceIn(constraints.minWidth, constraints.maxWidth)
        // Height is the sum of the children, kept within the parent's limits. Heights of 40px and
        // 30px give 70.
        val height = placeables.sumOf { it.height }
            .coerceIn(constraints.minHeight, constraints.maxHeight)
        layout(width, height) {
            var y = 0
            for (placeable in placeables) {
                // Children are stacked at x = 0 in order; placeRelative mirrors x under
                // right-to-left layout, so they start at the start edge. In the example above, the
                // subtitle is placed at y = 40.
                placeable.placeRelative(0, y)
                y += placeable.height
            }
        }
    }
}

@Composable
private fun RecordRule(color: Color) {
    // A 1dp full-width box in the given color serves as a divider.
    Box(
        modifier = Modifier.fillMaxWidth().height(1.dp).background(color),
    )
}

@Composable
fun FollowupRecordRow(row: HopuFollowupRecordRowDTO) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .testTag("followupRecords.row.${row.itemId}")
            .padding(vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The date keeps to one line. Tabular numerals ("tnum") give every digit the same width,
        // and the 58dp minimum width lines up the title column across rows with different dates.
        Text(
            text = row.dateText,
            color = if (row.state == "waiting") hopuWarmGrayLight else hopuInk,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            softWrap = false,
            maxLines = 1,
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
            modifier = Modifier.widthIn(min = RecordDateMinWidth)
                .testTag("followupRecords.date.${row.itemId}"),
        )
        // weight(1f) gives the title column all the width left after the date and the pill. Long
        // titles wrap inside it rather than pushing the pill off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = row.title,
                color = hopuInk,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            if (row.detail.isNotEmpty()) {
                Text(
                    text = row.detail,
                    color = if (row.state == "expired") Alert else hopuWarmGray,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                    modifier = Modifier.padding(top = 1.dp)
                        .testTag("followupRecords.detail.${row.itemId}"),
                )
            }
        }
        // An empty label hides the pill, whatever the state is.
        if (row.stateLabel.isNotEmpty()) {
            FollowupRecordStatePill(row.state, row.stateLabel)
        }
    }
}

@Composable
fun FollowupRecordStatePill(state: String, label: String) {
    // The colors are looked up from the raw state string, so the tag and the colors stay in step
    // with the data.
    val colors = followupRecordStateColors(state)
    Text(
        text = label,
        color = colors.ink,
        fontSize = 11.sp,
        lineHeight = 15.sp,
        fontWeight = FontWeight.Bold,
        softWrap = false,
        maxLines = 1,
        modifier = Modifier.clip(CircleShape)
            .background(colors.fill)
            .testTag("followupRecords.state.$state")
            .padding(horizontal = 9.dp, vertical = 3.dp),
    )
}

/**
 * "done" and "sent" share the success colors. Any state not listed, such as "waiting", falls back
 * to the muted gray ink on a 12% gray fill.
 */
fun followupRecordStateColors(state: String): FollowupRecordStateColors =
    when (state) {
        "today" -> FollowupRecordStateColors(
            ink = Color.White,
            fill = hopuPrimary,
        )
        "done", "sent" -> FollowupRecordStateColors(
            ink = hopuSuccessDeep,
            fill = hopuSuccess.copy(alpha = 0.13f),
        )
        "created" -> FollowupRecordStateColors(
            ink = hopuWecomInk,
            fill = hopuWecom.copy(alpha = 0.13f),
        )
        "expired" -> FollowupRecordStateColors(
            ink = Alert,
            fill = Alert.copy(alpha = 0.12f),
        )
        else -> FollowupRecordStateColors(
            ink = hopuWarmGray,
            fill = hopuWarmGray.copy(alpha = 0.12f),
        )
    }

/**
 * The alert red is used for the expired count, expired row details and the expired pill.
 */
private val Alert = Color(0xFFC23B3B)
/**
 * Ink at 7% alpha gives a fainter divider between rows than the section hairline.
 */
private val RowRule = hopuInk.copy(alpha = 0.07f)
private val RecordDateMinWidth = 58.dp
