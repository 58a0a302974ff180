/*
 * Renders one assistant message as a Jetpack Compose notification card.
 * XiaopuNotificationCardAndroid builds an XiaopuNotificationPresentation from the message's type,
 * title, body and card payload, then draws the header, message, metrics, detail blocks, expand
 * toggle, action button and footnote from it. Private composables draw the repeated pieces. The
 * presentation's tone sets the accent color and the icon-tile gradient through two extension
 * functions. Every user action goes back through onAction as a copy of the message whose card
 * payload has an "action" key; patient entries also add patientId and patientName.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetec.workbench.android.api.HopuAssistantMessageDTO

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Xiaopu notification card: gradient icon tile + title + subtitle and a
 * group/type label chip, the message, metric chips or vertical metric rows,
 * expandable detail blocks, tap-to-open patient entries (non-empty entryId),
 * an optional primary-action button and a footnote. Every field is taken
 * from [XiaopuNotificationPresentation].
 */
@Composable
internal fun XiaopuNotificationCardAndroid(
    message: HopuAssistantMessageDTO,
    onAction: (HopuAssistantMessageDTO) -> Unit,
) {
    // Expansion is keyed by message.id, so when this slot shows a different message the card
    // starts collapsed again. It only flips through the card-level click, and only while the
    // presentation is expandable.
    var expanded by androidx.compose.runtime.remember(message.id) { mutableStateOf(false) }
    // The presentation is rebuilt only when the id or the payload changes. A new notificationType,
    // title or body under the same id and payload keeps the cached result.
    val presentation = androidx.compose.runtime.remember(message.id, message.cardPayload) {
        XiaopuNotificationPresentation.make(message.notificationType, message.title, message.body, message.cardPayload)
    }
    // A single accent drives the 18%-alpha border, the subtitle, the toggle label and arrow, and
    // the button fill.
    val accent = presentation.tone.accentColor()
    // The test tag embeds notificationType with null turned into an empty string, so a message
    // without a type gets "chat.notification..card".
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("chat.notification.${message.notificationType.orEmpty()}.card")
            .clickable {
                // Tapping the card body does one of three things. It toggles expansion if the card
                // is expandable, fires the primary action if it is not, and does nothing if there
                // is neither. An expandable card still reaches its action through the Button
                // below.
                if (presentation.isExpandable) expanded = !expanded
                else presentation.primaryAction?.let { onAction(message.withAction(it.action)) }
            },
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.18f)),
    ) {
        // Sections stack with 10dp gaps. Sections that are skipped (empty subtitle, no metrics,
        // collapsed blocks, no action, empty footnote) leave no gap.
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Header: gradient icon tile + title / signal subtitle + group/type label chip
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The 32dp tile takes the tone gradient, so URGENT uses the brand gradient and the
                // other tones use two-color linear gradients.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .background(presentation.tone.gradient(), RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) { HopuIcon(presentation.icon.drawable(), null, Modifier.size(17.dp), tint = Color.White) }
                // The weight(1f) column takes the width left after the tile and the label chip,
                // which pins the chip to the right edge.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        presentation.title,
                        color = hopuInk,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The subtitle line is dropped entirely when empty, so the title then stands
                    // alone beside the tile.
                    if (presentation.subtitle.isNotEmpty()) {
                        Text(
                            presentation.subtitle,
                            color = accent,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // Group/type label chip
                Text(
                    presentation.groupLabel,
                    modifier = Modifier
                        .background(hopuSecondary, RoundedCornerShape(999.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = hopuWarmGray,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Message
            Text(
                presentation.message,
                color = hopuWarmGray,
                lineHeight = 19.sp,
                style = MaterialTheme.typography.bodySmall,
            )
            // Metric chips: horizontal chips or vertical rows, per metricsAxis
            if (presentation.metrics.isNotEmpty()) {
                // Any axis value other than HORIZONTAL or VERTICAL renders no metrics, even when
                // the list is non-empty.
                when (presentation.metricsAxis) {
                    XiaopuMetricAxis.HORIZONTAL -> Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Equal weights split the row evenly. For example, three chips each get a
                        // third of the width left after two 8dp gaps.
                        presentation.metrics.forEach { NotificationMetricChip(it, Modifier.weight(1f)) }
                    }
                    XiaopuMetricAxis.VERTICAL -> Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Vertical mode gives each metric a full-width row with the label on the
                        // left and the value right-aligned.
                        presentation.metrics.forEach { NotificationMetricLine(it) }
                    }
                    else -> Unit
                }
            }
            // Detail blocks (expanded); opening an entry forwards it as an open_patient action
            if (expanded) {
                // Blocks are composed only while expanded. Since expansion needs isExpandable, a
                // non-expandable card never shows its blocks.
                presentation.blocks.forEach {
                    // An entry tap sends the message with action open_patient plus the entry's id
                    // and title, not the primary action.
                    NotificationBlock(it) { entryId, title -> onAction(message.withPatient(entryId, title)) }
                }
            }
            // Expand/collapse toggle
            if (presentation.isExpandable) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label and the arrow both read the same expanded flag, so they always
                    // switch together.
                    Text(
                        if (expanded) "收起" else "展开详情",
                        color = accent,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // The arrow points up when expanded (tap to collapse) and down when collapsed.
                    HopuIcon(
                        if (expanded) IosSymbols.KeyboardArrowUp else IosSymbols.KeyboardArrowDown,
                        null,
                        Modifier.size(15.dp),
                        tint = accent,
                    )
                }
            }
            // Primary action
            presentation.primaryAction?.let { action ->
                Button(
                    onClick = { onAction(message.withAction(action.action)) },
                    modifier = Modifier.testTag("chat.notification.${action.action}.button"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accent,
                        contentColor = Color.White,
                    ),
                ) {
                    // Besides the button's own click, the test tag embeds the action string, e.g.
                    // "chat.notification.retry.button" for action "retry".
                    Text(action.title)
                }
            }
            // Footnote
            if (presentation.footnote.isNotEmpty()) {
                // The footnote uses the lightest gray and is skipped when empty.
                Text(
                    presentation.footnote,
                    color = hopuWarmGrayLight,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * A metric drawn as a compact vertical chip, with the label above the value. The caller supplies
 * the modifier so the chip can take a weight inside the horizontal row.
 */
@Composable
private fun NotificationMetricChip(metric: XiaopuCardMetric, modifier: Modifier = Modifier) {
    // The when has no else, so it must list every tone. URGENT and POSITIVE use their color at 10%
    // alpha as background, while NEUTRAL uses ink on the secondary fill.
    val (toneColor, toneBackground) = when (metric.tone) {
        XiaopuCardTone.URGENT -> hopuPrimary to hopuPrimary.copy(alpha = 0.1f)
        XiaopuCardTone.POSITIVE -> hopuSuccess to hopuSuccess.copy(alpha = 0.1f)
        XiaopuCardTone.NEUTRAL -> hopuInk to hopuSecondary
    }
    Column(
        modifier = modifier
            .background(toneBackground, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The label is always warm gray, whatever the tone; only the value takes the tone color.
        Text(metric.label, color = hopuWarmGray, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
        Text(metric.value, color = toneColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The same tone mapping as the chip, but drawn as one full-width horizontal line for the vertical
 * metric layout.
 */
@Composable
private fun NotificationMetricLine(metric: XiaopuCardMetric) {
    val (toneColor, toneBackground) = when (metric.tone) {
        XiaopuCardTone.URGENT -> hopuPrimary to hopuPrimary.copy(alpha = 0.1f)
        XiaopuCardTone.POSITIVE -> hopuSuccess to hopuSuccess.copy(alpha = 0.1f)
        XiaopuCardTone.NEUTRAL -> hopuInk to hopuSecondary
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(toneBackground, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label keeps its natural width, and the value takes the rest.
        Text(metric.label, color = hopuWarmGray, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
        // Weight plus End alignment pushes the value to the right edge, so long values wrap inside
        // that remaining width.
        Text(
            metric.value,
            modifier = Modifier.weight(1f),
            color = toneColor,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Draws one detail block in a fixed order: title, data rows, paragraphs, tags, then entries. Entry
 * taps are passed on through onOpenEntry as (entryId, title).
 */
@Composable
private fun NotificationBlock(block: XiaopuCardBlock, onOpenEntry: (String, String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // An empty title is skipped so the block starts directly with its content.
        if (block.title.isNotEmpty()) {
            Text(block.title, color = hopuWarmGray, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
        }
        block.rows.forEach { NotificationDataRow(it) }
        // Each paragraph is a separate Text with an 18sp line height, spaced 8dp apart like the
        // other block parts.
        block.paragraphs.forEach {
            Text(it, color = hopuInk, lineHeight = 18.sp, style = MaterialTheme.typography.labelMedium)
        }
        // The tags FlowRow is only created when there are tags, so an empty list adds no spacing.
        if (block.tags.isNotEmpty()) NotificationTags(block.tags)
        // Each entry decides on its own whether it is tappable; the callback is passed down
        // unchanged.
        block.entries.forEach { NotificationEntryCard(it, onOpenEntry) }
    }
}

/**
 * A label/value pair spread to opposite edges. Every row, including the last, is followed by a
 * hairline divider.
 */
@Composable
private fun NotificationDataRow(row: XiaopuCardRow) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(row.label, color = hopuWarmGray, style = MaterialTheme.typography.labelSmall)
            Text(row.value, color = hopuInk, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
        }
        HorizontalDivider(color = hopuHairline)
    }
}

@Composable
private fun NotificationTags(tags: List<String>) {
    // FlowRow wraps pills onto new lines when they overflow, with 6dp gaps both ways.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        tags.forEach {
            Text(
                it,
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(999.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = hopuWarmGrayDeep,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * A patient entry card. It is tappable only when entryId is non-empty, and then it reports
 * (entryId, title).
 */
@Composable
private fun NotificationEntryCard(entry: XiaopuCardEntry, onOpen: (String, String) -> Unit) {
    // One flag controls the test tag, the click handler and the chevron, so they always appear
    // together.
    val clickable = entry.entryId.isNotEmpty()
    // The conditional modifier sits before padding, so the tap area covers the full padded card,
    // not just its content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(hopuSecondary, RoundedCornerShape(10.dp))
            .then(
                if (clickable) Modifier
                    .testTag("chat.notification.patient.${entry.entryId}.button")
                    .clickable { onOpen(entry.entryId, entry.title) }
                else Modifier
            )
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // Title and subtitle keep their natural widths. The chevron box, present only when
        // clickable, takes the rest and aligns the chevron to the end.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(entry.title, color = hopuInk, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            if (entry.subtitle.isNotEmpty()) {
                Text(entry.subtitle, color = hopuWarmGray, style = MaterialTheme.typography.labelSmall)
            }
            if (clickable) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                    HopuIcon(IosSymbols.ChevronRight, null, Modifier.size(14.dp), tint = hopuWarmGrayLight)
                }
            }
        }
        // Within an entry, tags come before rows, notes and advice, unlike blocks, where rows come
        // first.
        if (entry.tags.isNotEmpty()) NotificationTags(entry.tags)
        entry.rows.forEach { NotificationDataRow(it) }
        // Each note stacks a bold label over its wrapped value.
        entry.notes.forEach { note ->
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(note.label, color = hopuWarmGray, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                Text(note.value, color = hopuInk, lineHeight = 18.sp, style = MaterialTheme.typography.labelMedium)
            }
        }
        // Advice gets its own success-tinted panel under a fixed heading, and is omitted when the
        // string is empty.
        if (entry.advice.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(hopuSuccess.copy(alpha = 0.1f), RoundedCornerShape(8.dp))
                    .padding(9.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text("AI 建议", color = hopuSuccess, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                Text(entry.advice, color = hopuInk, lineHeight = 18.sp, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * Accent per tone, used for the border, subtitle, toggle and button. The exhaustive when makes any
 * new tone need a color here.
 */
private fun XiaopuCardTone.accentColor(): Color = when (this) {
    XiaopuCardTone.URGENT -> hopuPrimary
    XiaopuCardTone.POSITIVE -> hopuSuccess
    XiaopuCardTone.NEUTRAL -> hopuWarmGrayDeep
}

/**
 * Icon-tile fill per tone. Only URGENT reuses the shared brand gradient; the others go from a base
 * color to its deeper shade.
 */
private fun XiaopuCardTone.gradient(): Brush = when (this) {
    XiaopuCardTone.URGENT -> hopuBrandGradient
    XiaopuCardTone.POSITIVE -> Brush.linearGradient(listOf(hopuSuccess, hopuSuccessDeep))
    XiaopuCardTone.NEUTRAL -> Brush.linearGradient(listOf(hopuWarmGray, hopuWarmGrayDeep))
}

/** Maps logical icons to IosSymbols drawables. */
internal fun XiaopuCardIcon.drawable(): Int = when (this) {
    // The when has no else branch, so every XiaopuCardIcon value must map to an IosSymbols
    // drawable here.
    XiaopuCardIcon.CLOCK -> IosSymbols.ClockBadgeExclamation
    XiaopuCardIcon.ALERT -> IosSymbols.Warning
    XiaopuCardIcon.PERSON_ALERT -> IosSymbols.Group
    XiaopuCardIcon.XRAY -> IosSymbols.PhotoLibrary
    XiaopuCardIcon.NO_SHOW -> IosSymbols.PersonOff
    XiaopuCardIcon.MIC_OFF -> IosSymbols.Mic
    XiaopuCardIcon.WAVE -> IosSymbols.GraphicEq
    XiaopuCardIcon.CHART -> IosSymbols.BarChart
    XiaopuCardIcon.SPARKLE -> IosSymbols.AutoAwesome
    XiaopuCardIcon.STETHO -> IosSymbols.MedicalServices
    XiaopuCardIcon.BELL -> IosSymbols.Bell
}

/**
 * The map plus replaces any existing "action" entry and keeps all other keys. For example,
 * {"a":1,"action":"old"} with "view" becomes {"a":1,"action":"view"}. copy leaves the rest of the
 * message unchanged.
 */
private fun HopuAssistantMessageDTO.withAction(action: String): HopuAssistantMessageDTO =
    copy(cardPayload = JsonObject(cardPayload + ("action" to JsonPrimitive(action))))

/**
 * Sets action to open_patient and adds patientId and patientName, each overwriting a key of the
 * same name already in the payload.
 */
private fun HopuAssistantMessageDTO.withPatient(patientId: String, patientName: String): HopuAssistantMessageDTO =
    copy(cardPayload = JsonObject(cardPayload + mapOf(
        "action" to JsonPrimitive("open_patient"),
        "patientId" to JsonPrimitive(patientId),
        "patientName" to JsonPrimitive(patientName),
    )))
