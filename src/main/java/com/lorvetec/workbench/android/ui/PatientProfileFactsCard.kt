/*
 * Shows a patient's external profile facts as a card of category tiles, with a bottom sheet that
 * pages through the detail of one category. The card loads an overview once per patient id.
 * Tapping a tile stores that tile's category, which composes the sheet; dismissing the sheet
 * clears it. The sheet keeps its own selected category and fact list. It reloads page one whenever
 * the category changes, appends further pages on "load more", and discards replies that arrive
 * after the category has switched. Helper functions turn ISO instants into Asia/Shanghai date
 * strings and format money, percent and arbitrary JSON field values as display text.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.lorvetec.workbench.android.api.HopuProfileFactDTO
import com.lorvetec.workbench.android.api.HopuProfileFactFieldDTO
import com.lorvetec.workbench.android.api.HopuProfileFactOverviewDTO
import com.lorvetec.workbench.android.api.HopuProfileFactOverviewTileDTO
import com.lorvetec.workbench.android.session.AppSession

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlin.math.roundToLong

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Page size used both by the sheet's first-page load and by each load-more request.
 */
private const val PROFILE_FACT_PAGE_SIZE = 10

/**
 * Renders instants to the minute in the fixed Asia/Shanghai zone, whatever the device zone is;
 * withZone is required because an Instant carries no zone and formatting its date fields would
 * fail without one.
 */
private val ProfileFactBeijingFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.of("Asia/Shanghai"))

/**
 * Returns "" for null or blank input. If raw is not an ISO-8601 instant, Instant.parse throws and
 * runCatching hands back raw unchanged. A parsed instant at 16:30 UTC renders as 00:30 of the
 * following day, because the zone is +08:00.
 */
internal fun profileFactBeijingDateTime(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    return runCatching { ProfileFactBeijingFormatter.format(Instant.parse(raw)) }
        .getOrDefault(raw)
}

/**
 * Keeps the first 10 characters, which is the yyyy-MM-dd part of a formatted value. For
 * unparseable input it cuts the raw string to 10 characters, and "" stays "".
 */
internal fun profileFactBeijingDate(raw: String?): String = profileFactBeijingDateTime(raw).take(10)

@Composable
fun PatientProfileFactsCard(
    session: AppSession,
    patientId: String,
) {
    // 患者画像页的外部档案卡片：按类目汇总，点击类目后在半屏层中查看该类目的明细。
    var overview by remember(patientId) { mutableStateOf<HopuProfileFactOverviewDTO?>(null) }
    // All four states are keyed on patientId, so a patient change resets them and closes any open
    // sheet. loading starts true, so the spinner shows before the effect's first run.
    var loading by remember(patientId) { mutableStateOf(true) }
    var error by remember(patientId) { mutableStateOf<String?>(null) }
    var openedCategory by remember(patientId) { mutableStateOf<String?>(null) }
    // Runs once per patientId and is cancelled when the id changes or the card leaves composition.
    // On failure the overview keeps its previous value, but the error branch below is checked
    // before the tiles, so only the message shows.
    LaunchedEffect(patientId) {
        loading = true
        runCatching { session.api.patientProfileFactsOverview(patientId) }
            .onSuccess {
                overview = it
                error = null
            }
            .onFailure { error = "外部档案暂不可用" }
        // Cleared after either outcome, so the when below moves on to the error, empty or tile
        // branch.
        loading = false
    }

    // Empty until an overview arrives and when the overview has no categories. The same list is
    // passed to the sheet for its tab row.
    val tiles = overview?.categories.orEmpty()
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("patientProfile.externalFacts"),
        color = Color.White,
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, hopuHairline),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                HopuIcon(IosSymbols.ExternalDriveBadgeICloud, contentDescription = null, modifier = Modifier.size(20.dp), tint = hopuPrimary)
                Text(
                    "外部档案",
                    modifier = Modifier.testTag("patientProfile.externalFacts.title"),
                    color = hopuInk,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.weight(1f))
                // Shows the fixed source label until an overview exists, then the total count and
                // the data date from overviewCaption.
                Text(overviewCaption(overview), color = hopuWarmGray, style = MaterialTheme.typography.labelSmall)
            }
            when {
                // Branch order matters: loading is checked first, then error, then an empty list.
                // As a result, no error or empty text appears while a load is still in flight.
                loading ->
                    Box(Modifier.fillMaxWidth().padding(vertical = 20.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    }
                error != null ->
                    Text(error!!, color = hopuWarmGray, style = MaterialTheme.typography.bodySmall)
                tiles.isEmpty() ->
                    Text("暂无外部档案", color = hopuWarmGray, style = MaterialTheme.typography.bodySmall)
                else -> {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (tile in tiles) {
                            // Each tile's tap stores its category, which composes the sheet below
                            // with that category preselected.
                            ProfileFactOverviewRow(
                                tile = tile,
                                onOpen = { openedCategory = tile.category },
                            )
                        }
                    }
                    Text("点任一类目查看明细。", color = hopuWarmGray, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }

    // 半屏分类档案层：按类目分页加载明细。
    openedCategory?.let { category ->
        ProfileFactCategorySheet(
            session = session,
            patientId = patientId,
            tiles = tiles,
            initialCategory = category,
            onDismiss = { openedCategory = null },
        )
    }
}

/**
 * Returns the fixed label whenever no overview is held, including after a failed load. With total
 * 42 and a parsable dataAsOf it yields "共 42 条 · 截至 " followed by the yyyy-MM-dd date. A null,
 * blank or unparseable-to-blank dataAsOf drops the suffix.
 */
private fun overviewCaption(overview: HopuProfileFactOverviewDTO?): String {
    if (overview == null) return "e看牙同步"
    val asOf = profileFactBeijingDate(overview.dataAsOf)
    return if (asOf.isBlank()) "共 ${overview.total} 条" else "共 ${overview.total} 条 · 截至 $asOf"
}

@Composable
private fun ProfileFactOverviewRow(
    tile: HopuProfileFactOverviewTileDTO,
    onOpen: () -> Unit,
) {
    // Highlighted tiles get a tinted fill and a primary-tinted border; tile.key is used only in
    // the test tag.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen).testTag("patientProfile.externalFacts.tile.${tile.key}"),
        shape = RoundedCornerShape(12.dp),
        color = if (tile.highlight) hopuAccent.copy(alpha = 0.35f) else Color.White,
        border = BorderStroke(1.dp, if (tile.highlight) hopuPrimary.copy(alpha = 0.30f) else hopuHairline),
    ) {
        Row(
            modifier = Modifier.padding(11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(tile.label, color = hopuInk, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
                    // Copied to a local so that the null check smart-casts. A metric takes the
                    // place of the count: its value is shown as money, in the danger colour when
                    // tone is "warn", followed by an optional caption. Without a metric, the count
                    // appears only when it is above 1, so a single-record tile shows no number.
                    val metric = tile.metric
                    if (metric != null) {
                        Text(
                            profileFactMoney(metric.value),
                            color = if (metric.tone == "warn") hopuDanger else hopuInk,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        metric.caption?.let { Text(it, color = hopuWarmGray, style = MaterialTheme.typography.labelSmall) }
                    } else if (tile.count > 1) {
                        Text("${tile.count} 条", color = hopuWarmGray, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // Chips render as pills, green for tone "good" and primary for any other tone.
                if (tile.chips.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                        for (chip in tile.chips) {
                            ProfileFactStatus(
                                label = chip.text,
                                tint = if (chip.tone == "good") hopuSuccess else hopuPrimary,
                            )
                        }
                    }
                }
                // Each summary line from the server is shown as plain text under the header.
                for (line in tile.lines) {
                    Text(line, color = hopuWarmGrayDeep, style = MaterialTheme.typography.bodySmall)
                }
            }
            HopuIcon(IosSymbols.ChevronRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = hopuWarmGray)
        }
    }
}

/**
 * Its state is remembered without keys, so it lasts only while the sheet is composed. The card
 * composes the sheet only while openedCategory is non-null, so reopening starts with an empty
 * list. skipPartiallyExpanded opens the sheet fully expanded.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfileFactCategorySheet(
    session: AppSession,
    patientId: String,
    tiles: List<HopuProfileFactOverviewTileDTO>,
    initialCategory: String,
    onDismiss: () -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Seeded from initialCategory on first composition only; later tab taps change it, and each
    // change restarts the effect below.
    var category by remember { mutableStateOf(initialCategory) }
    var facts by remember { mutableStateOf<List<HopuProfileFactDTO>>(emptyList()) }
    // Server-reported count for the current category; the load-more button shows while facts.size
    // is below it.
    var total by remember { mutableStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // At most one fact is expanded at a time.
    var expandedFactId by remember { mutableStateOf<String?>(null) }
    // Holds the most recent append request so that a category switch can cancel it.
    var loadMoreJob by remember { mutableStateOf<Job?>(null) }
    // Dedupes tiles by category, keeping the first tile of each. Several tiles sharing a category
    // therefore produce one tab, labelled by the first tile.
    val tabs = remember(tiles) { tiles.distinctBy { it.category } }

    // Appends the next page using the number of facts already held as the offset. With total 23,
    // the first append asks for offset 10 and the next for offset 20, which returns the last 3.
    // The category is captured before launching so that a stale reply can be recognised.
    fun loadMore() {
        val requested = category
        loadMoreJob = scope.launch {
            loading = true
            val response = runCatching {
                session.api.patientProfileFacts(
                    patientId = patientId,
                    limit = PROFILE_FACT_PAGE_SIZE,
                    offset = facts.size,
                    category = requested,
                )
            }
            // If the tab changed while this request ran, the reply belongs to another category.
            // Returning here keeps it out of the new list and leaves loading to the new category's
            // effect.
            if (requested != category) return@launch
            response
                .onSuccess {
                    facts = facts + it.items
                    total = it.total
                }
                .onFailure {
                    // The facts already loaded are kept as they are.
                    error = "这一类暂不可用"
                }
            loading = false
        }
    }

    // Loads page one whenever category changes, including on first composition. The pending append
    // is cancelled first so it cannot add the old category's rows. Compose also cancels this
    // effect's previous run when the key changes. facts is not cleared up front, so the previous
    // rows stay visible until the new page replaces them.
    LaunchedEffect(category) {
        loadMoreJob?.cancel()
        loading = true
        runCatching {
            session.api.patientProfileFacts(
                patientId = patientId,
                limit = PROFILE_FACT_PAGE_SIZE,
                offset = 0,
                category = category,
            )
        }
            .onSuccess {
                // Replaces rather than appends, and clears any earlier error.
                facts = it.items
                total = it.total
                error = null
            }
            .onFailure {
                // Emptying the list lets the error branch below show in place of the previous
                // category's rows.
                facts = emptyList()
                error = "这一类暂不可用"
            }
        loading = false
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = hopuBackground,
        modifier = Modifier.testTag("patientProfile.externalFacts.sheet"),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 13.dp).padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // 分类标签：横向滚动，点击切换类目。
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (tile in tabs) {
                    // The selected tab gets bold primary text and a visible underline. Other tabs
                    // keep a transparent underline of the same size, so the row height does not
                    // change.
                    val selected = tile.category == category
                    Column(
                        modifier = Modifier
                            .clickable {
                                // Collapses the open fact before switching, since its id refers to
                                // the old list.
                                expandedFactId = null
                                category = tile.category
                            }
                            .testTag("patientProfile.externalFacts.tab.${tile.category}")
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        Text(
                            tile.label,
                            color = if (selected) hopuPrimary else hopuWarmGray,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        )
                        Box(Modifier.width(24.dp).height(2.dp).background(if (selected) hopuPrimary else Color.Transparent))
                    }
                }
            }

            when {
                // The spinner shows only while nothing is held; during an append the list stays
                // and the button shows progress text instead. The error and empty texts likewise
                // replace only an empty list.
                loading && facts.isEmpty() ->
                    Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    }
                error != null && facts.isEmpty() ->
                    Text(error!!, color = hopuWarmGray, style = MaterialTheme.typography.bodySmall)
                facts.isEmpty() ->
                    Text("这一类暂无记录", color = hopuWarmGray, style = MaterialTheme.typography.bodySmall)
                else -> {
                    for (fact in facts) {
                        // Tapping the expanded fact collapses it; tapping another fact moves the
                        // expansion to that one.
                        ProfileFactRow(
                            fact = fact,
                            expanded = expandedFactId == fact.id,
                            onToggle = { expandedFactId = if (expandedFactId == fact.id) null else fact.id },
                        )
                    }
                    // Shown while fewer facts are held than the total. It is disabled during any
                    // load, so appends cannot overlap, and its label reads held/total, such as
                    // 10/23.
                    if (facts.size < total) {
                        TextButton(
                            onClick = { loadMore() },
                            enabled = !loading,
                            modifier = Modifier.fillMaxWidth().testTag("patientProfile.externalFacts.loadMore"),
                        ) { Text(if (loading) "正在加载…" else "加载更多（${facts.size}/$total）", fontWeight = FontWeight.Bold) }
                    }
                }
            }
        }
    }
}

@Composable
private fun ProfileFactRow(
    fact: HopuProfileFactDTO,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    // The header row toggles expansion, and the summary is capped at three lines with an ellipsis.
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("patientProfile.fact.${fact.id}"),
        color = Color.White,
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, hopuHairline),
    ) {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(profileFactTitle(fact), color = hopuInk, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                    val summary = fact.summary.orEmpty()
                    if (summary.isNotBlank()) {
                        Text(summary, color = hopuWarmGrayDeep, style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    }
                }
                HopuIcon(
                    if (expanded) IosSymbols.KeyboardArrowUp else IosSymbols.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = hopuWarmGray,
                )
            }
            // Expanded facts list each field beside a fixed 64dp label column. Fields of kind
            // "code" are drawn in the lighter colour at normal weight.
            if (expanded) {
                for (field in fact.fields) {
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(field.label, color = hopuWarmGray, style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(64.dp))
                        Text(
                            profileFactFieldText(field),
                            color = if (field.kind == "code") hopuWarmGray else hopuInk,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = if (field.kind == "code") FontWeight.Normal else FontWeight.SemiBold,
                        )
                    }
                }
                // The source falls back from sourceLabel to sourceSystem and then to "", so the
                // prefix always shows.
                Text("来源：${fact.sourceLabel ?: fact.sourceSystem.orEmpty()}", color = hopuWarmGray, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
private fun ProfileFactStatus(
    label: String,
    tint: Color,
    testTag: String? = null,
) {
    // Pill tag with a 10% alpha fill of the tint and text in the full tint; the test tag is
    // applied only when one is given.
    Surface(
        modifier = if (testTag == null) Modifier else Modifier.testTag(testTag),
        color = tint.copy(alpha = 0.10f),
        contentColor = tint,
        shape = CircleShape,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Takes the first non-blank of title and businessKey, otherwise factType. A title of "  " with
 * businessKey "A1" gives "A1".
 */
internal fun profileFactTitle(fact: HopuProfileFactDTO): String =
    fact.title?.takeIf { it.isNotBlank() } ?: fact.businessKey?.takeIf { it.isNotBlank() } ?: fact.factType

/** 按字段类型格式化字段值。 */
internal fun profileFactFieldText(field: HopuProfileFactFieldDTO): String = when (field.kind) {
    "money" -> {
        // A non-primitive or non-numeric value falls back to 0.0 and renders as "¥0".
        val value = (field.value as? JsonPrimitive)?.doubleOrNull ?: 0.0
        profileFactMoney(value)
    }
    "percent" -> {
        // The value is a fraction: 0.125 becomes 12.5, which roundToLong rounds up to "13%".
        val value = (field.value as? JsonPrimitive)?.doubleOrNull ?: 0.0
        "${(value * 100).roundToLong()}%"
    }
    else -> field.value.profileFactDisplayText()
}

/**
 * Rounds to cents first, then drops the decimals when the amount is whole. For example, 1234.5
 * gives "¥1,234.50", and 1234.004 rounds to 1234.0 and gives "¥1,234". Digit grouping follows the
 * default locale of String.format.
 */
internal fun profileFactMoney(value: Double): String {
    val rounded = (value * 100).roundToLong() / 100.0
    val text = if (rounded % 1.0 == 0.0) "%,d".format(rounded.toLong()) else "%,.2f".format(rounded)
    return "¥$text"
}

/**
 * 标量按语义格式化；数组各项用“、”连接；对象按键排序后用“ · ”连接。
 */
internal fun JsonElement.profileFactDisplayText(): String = when (this) {
    is JsonNull -> "未知"
    is JsonPrimitive -> when {
        // 先判断字符串，使字符串形式的“123”按原文显示。
        isString -> contentOrNull.orEmpty()
        // Reached only for unquoted primitives, so a literal true or false becomes yes/no text,
        // while the string "true" was already shown as is.
        booleanOrNull != null -> if (booleanOrNull == true) "是" else "否"
        // Whole numbers print without ".0": 3.0 shows "3", while 2.5 shows "2.5".
        doubleOrNull != null -> {
            val value = doubleOrNull!!
            if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
        }
        else -> contentOrNull.orEmpty()
    }
    is JsonArray -> joinToString("、") { it.profileFactDisplayText() }
    is JsonObject -> entries
        .sortedBy { it.key }
        .joinToString(" · ") { "${it.key}: ${it.value.profileFactDisplayText()}" }
}

/**
 * Formats an instant to its yyyy-MM-dd date in the Shanghai zone and shows "未知" when that result
 * is blank, which happens for blank input.
 */
private fun shortFactDate(value: String): String = profileFactBeijingDate(value).ifBlank { "未知" }
