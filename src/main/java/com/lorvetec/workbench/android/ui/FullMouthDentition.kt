package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuChairsideFindingDTO
import com.lorvetec.workbench.android.api.HopuChairsideIssueOptionDTO
import com.lorvetec.workbench.android.api.HopuChairsideOptionDTO
import com.lorvetec.workbench.android.api.HopuChairsideReportFindingDTO

/**
 * 全口牙位（FDI 两位码）与牙列阶段的工具。
 */
object FullMouthDentition {

    // ── 牙位分类 ────────────────────────────

    /** 乳牙 FDI key：51–55 / 61–65 / 71–75 / 81–85。 */
    fun isDeciduous(code: String): Boolean {
        if (code.length != 2) return false
        return code[0] in '5'..'8' && code[1] in '1'..'5'
    }

    /** 恒牙 FDI key：11–18 / 21–28 / 31–38 / 41–48。 */
    fun isPermanent(code: String): Boolean {
        if (code.length != 2) return false
        return code[0] in '1'..'4' && code[1] in '1'..'8'
    }

    /** 乳牙或恒牙的合法 key。 */
    fun isTooth(code: String): Boolean = isPermanent(code) || isDeciduous(code)

    /** 乳牙 key 映射到同一位置的恒牙象限（5x→1x、6x→2x …），其他 key 原样返回。 */
    fun positionKey(code: String): String {
        if (!isDeciduous(code)) return code
        // Deciduous quadrants 5–8 map onto 1–4, e.g. "63" gives q = 1 and returns "23".
        val q = code[0].code - '5'.code
        return "${q + 1}${code[1]}"
    }

    // ── 排序 ──

    /** 按象限（右上、左上、左下、右下）再按位置排序，同位乳牙排在恒牙之后；非牙位返回 9999。 */
    fun sortKey(code: String): Int {
        // 9999 sorts non-teeth after every tooth, because the largest tooth key is 380.
        if (!isTooth(code)) return 9999
        val dentitionOrder = when (code[0]) { '1', '5' -> 0 /* 右上 */; '2', '6' -> 1 /* 左上 */; '3', '7' -> 2 /* 左下 */; else -> 3 /* 右下 */ }
        // Position fills the tens and quadrant the hundreds, so they never collide. E.g. "63" →
        // 100 + 30 + 1 = 131, just after "23" at 130.
        val positionOrder = (code[1] - '0') * 10
        val deciduous = if (isDeciduous(code)) 1 else 0
        return dentitionOrder * 100 + positionOrder + deciduous
    }

    // ── 牙型 ──

    /**
     * 牙型分类：
     * - 乳牙：1–3 位为 primary_anterior，4–5 位为 primary_molar
     * - 恒牙：1、2 为 incisor，3 为 canine，4、5 为 premolar，6、7 为 molar，8 为 wisdom
     * - 非牙位返回 ""
     */
    fun toothClassOf(code: String): String {
        if (isDeciduous(code)) return if (code[1] in '1'..'3') "primary_anterior" else "primary_molar"
        if (!isPermanent(code)) return ""
        return when (code[1]) {
            '1', '2' -> "incisor"
            '3' -> "canine"
            '4', '5' -> "premolar"
            '6', '7' -> "molar"
            else -> "wisdom"
        }
    }

    // ── 牙列阶段 ──

    /** 三档牙列样式：primary 全乳牙 / mixed 混合牙列 / permanent 全恒牙。 */
    const val PRIMARY = "primary"
    const val MIXED = "mixed"
    const val PERMANENT = "permanent"

    /** 牙列阶段的来源。 */
    const val SOURCE_MANUAL = "manual"   // 手动确认
    const val SOURCE_AGE = "age"         // 按年龄推断
    const val SOURCE_DEFAULT = "default" // 默认值

    /** 三档牙列对应的年龄说明（6岁以下→全乳 / 6–12岁→混合 / 13岁以上→全恒）。 */
    val STAGES: List<Pair<String, String>> = listOf(
        PRIMARY to "6岁以下",
        MIXED to "6–12岁",
        PERMANENT to "13岁以上",
    )

    /**
     * This never throws, because normalize always returns one of the three stages listed in
     * STAGES.
     */
    fun label(stage: String?): String = STAGES.first { it.first == normalize(stage) }.second

    /** 未知或空的阶段一律按全恒牙处理。 */
    fun normalize(stage: String?): String =
        when (stage?.trim()) { PRIMARY -> PRIMARY; MIXED -> MIXED; else -> PERMANENT }

    /** 牙号码板在该牙列阶段下的可选牙位集合，取自 `chairsideToothPickerLayout`。 */
    fun pickerCodes(stage: String?): Set<String> = chairsideToothPickerLayout(stage).codes.toSet()
}

internal const val CHAIRSIDE_SCOPE_AREA = "area"
/**
 * Appended after every chart hint.
 */
private const val CHART_ORIENTATION_NOTE = "上排为上牙、下排为下牙，中线左侧为您的右侧。"

/**
 * Codes are plain concatenation: permanentSide(5, 5 downTo 1) gives 55, 54, 53, 52, 51.
 */
private fun permanentSide(quadrant: Int, positions: IntProgression): List<String> =
    positions.map { "$quadrant$it" }

// Picker rows per dentition stage; null entries are empty places that keep the columns aligned.
internal fun chairsideToothPickerLayout(stage: String?): ToothPickerLayout =
    when (FullMouthDentition.normalize(stage)) {
        "primary" -> ToothPickerLayout(
            kind = "primary",
            eruptedPerArch = 6,
            rows = listOf(
                ToothPickerRow(
                    "上排",
                    listOf("16") + permanentSide(5, 5 downTo 1),
                    permanentSide(6, 1..5) + listOf("26"),
                    deciduous = true,
                ),
            ),
            bottomRows = listOf(
                ToothPickerRow(
                    "下排",
                    listOf("46") + permanentSide(8, 5 downTo 1),
                    permanentSide(7, 1..5) + listOf("36"),
                    deciduous = true,
                ),
            ),
        )
        "mixed" -> ToothPickerLayout(
            kind = "mixed",
            eruptedPerArch = 7,
            rows = listOf(
                ToothPickerRow(
                    "上排 · 恒牙",
                    permanentSide(1, 7 downTo 1),
                    permanentSide(2, 1..7),
                    deciduous = false,
                ),
                ToothPickerRow(
                    "乳牙",
                    listOf(null, null) + permanentSide(5, 5 downTo 1),
                    permanentSide(6, 1..5) + listOf(null, null),
                    deciduous = true,
                ),
            ),
            bottomRows = listOf(
                ToothPickerRow(
                    "乳牙",
                    listOf(null, null) + permanentSide(8, 5 downTo 1),
                    permanentSide(7, 1..5) + listOf(null, null),
                    deciduous = true,
                ),
                ToothPickerRow(
                    "下排 · 恒牙",
                    permanentSide(4, 7 downTo 1),
                    permanentSide(3, 1..7),
                    deciduous = false,
                ),
            ),
        )
        else -> ToothPickerLayout(
            kind = "permanent",
            eruptedPerArch = 8,
            rows = listOf(
                ToothPickerRow("上排", permanentSide(1, 8 downTo 1), permanentSide(2, 1..8), deciduous = false),
            ),
            bottomRows = listOf(
                ToothPickerRow("下排", permanentSide(4, 8 downTo 1), permanentSide(3, 1..8), deciduous = false),
            ),
        )
    }

// The per-stage explanation shown with the tooth picker.
internal fun chairsidePickerHint(stage: String?): String =
    when (FullMouthDentition.normalize(stage)) {
        "primary" -> "乳牙期：乳牙一排，两头是可能已经长出来的第一颗大牙（六龄齿）。"
        "mixed" -> "换牙期：乳牙排在将来换成的那颗恒牙底下，嘴里是哪颗就点哪颗。"
        else -> "恒牙期：只有恒牙。"
    }

/**
 * The full-mouth chart layout: one row of cells per quadrant, padded with blanks so all four
 * quadrants have the same width. First-molar slots in the primary stage only appear when any
 * first molar was recorded.
 */
internal fun fullMouthToothChartLayout(
    stage: String?,
    recorded: Set<String>,
    treatedOnly: Set<String> = emptySet(),
): ToothChartLayout {
    val s = FullMouthDentition.normalize(stage)
    val firstMolars = listOf("16", "26", "36", "46")
    val molarRecorded = firstMolars.any { it in recorded }

    fun buildRow(quadrant: Int): List<ToothChartCell> {
        val row = mutableListOf<ToothChartCell>()
        for (position in 1..8) {
            val perm = "$quadrant$position"
            // Primary codes use quadrant + 4 and exist only for positions 1–5: quadrant 1,
            // position 3 gives perm 13 and primary 53.
            val primary = if (position <= 5) "${quadrant + 4}$position" else null
            val primaryRecorded = primary != null && primary in recorded
            val permRecorded = perm in recorded
            // Recorded codes are checked before any stage rule, so a recorded tooth appears even
            // where its stage would show nothing, such as 18 in the primary stage.
            val cell: ToothChartCell? = when {
                primaryRecorded && permRecorded -> ToothChartCell.Tooth(
                    // Both codes recorded: keep the primary one unless it is treated-only and the
                    // permanent one is not.
                    if (primary !in treatedOnly || perm in treatedOnly) primary else perm,
                )
                primaryRecorded -> ToothChartCell.Tooth(primary!!)
                permRecorded -> ToothChartCell.Tooth(perm)
                // The permanent stage draws all eight positions, so every permanent row has width
                // 8.
                s == "permanent" -> ToothChartCell.Tooth(perm)
                // Mixed stage: unrecorded positions up to the first molar show an empty slot.
                s == "mixed" ->
                    if (position <= 6) ToothChartCell.Slot(perm) else null
                primary != null -> ToothChartCell.Tooth(primary)
                // Reached only in the primary stage; positions 7 and 8 stay empty unless recorded.
                position == 6 -> if (molarRecorded) ToothChartCell.Slot(perm) else null
                else -> null
            }
            if (cell != null) {
                // Gaps before a shown cell are filled with slots named by the permanent code, so a
                // cell's index is always position − 1 and a row ends at its last shown position.
                // In the primary stage with only 17 recorded in quadrant 1, the row is 51–55, Slot
                // 16, 17.
                while (row.size < position - 1) row.add(ToothChartCell.Slot("$quadrant${row.size + 1}"))
                row.add(cell)
            }
        }
        return row
    }

    // Pad each quadrant to a common width so the midline lines up: quadrants 1 and 4 are padded
    // in front (outer tooth first), quadrants 2 and 3 behind (midline first).
    val topRight = buildRow(1)
    val topLeft = buildRow(2)
    val bottomLeft = buildRow(3)
    val bottomRight = buildRow(4)
    // The widest quadrant sets the width; shorter quadrants are padded with Blank cells, which are
    // distinct from the Slot cells added inside a row.
    val width = maxOf(topRight.size, topLeft.size, bottomLeft.size, bottomRight.size)
    val blank = ToothChartCell.Blank
    return ToothChartLayout(
        listOf(*Array(width - topRight.size) { blank }) + topRight.reversed(),
        topLeft + List(width - topLeft.size) { blank },
        listOf(*Array(width - bottomRight.size) { blank }) + bottomRight.reversed(),
        bottomLeft + List(width - bottomLeft.size) { blank },
        recorded,
        treatedOnly,
    )
}

// Chart hint for the given stage, followed by the orientation note.
internal fun fullMouthToothChartHint(stage: String?): String =
    when (FullMouthDentition.normalize(stage)) {
        "primary" -> "按国际牙位编号排列的 20 颗乳牙（唇颊侧立面：牙冠＋牙根）："
        "mixed" -> "按国际牙位编号排列；没有记录问题的位置只画格子。"
        else -> "按国际牙位编号排列的全口 32 个牙位（唇颊侧立面：牙冠＋牙根）："
    } + CHART_ORIENTATION_NOTE

/** The legend line under a full-mouth chart, listing only the marks the layout actually uses. */
internal fun fullMouthChartGuideText(layout: ToothChartLayout, hasAreaFindings: Boolean): String {
    val guide = StringBuilder(
        "红色是本次记录到的位置，绿色是本次已经处理的" +
            if (layout.hasPlainTooth) "，灰色是本次未记录的牙位" else "",
    )
    val marks = mutableListOf<String>()
    if (layout.hasSlots) marks.add("虚线格表示这个位置本次没有记录问题")
    if (layout.hasDeciduousTooth) marks.add("小一号的是乳牙")
    if (marks.isNotEmpty()) guide.append("；").append(marks.joinToString("，"))
    guide.append("。")
    if (hasAreaFindings) guide.append("区域问题不画在图上，写在对应照片的说明里。")
    return guide.toString()
}

/** Appends 岁 to an all-digit age; any other text, including an empty one, is returned trimmed. */
internal fun dentitionAgeText(raw: String): String =
    raw.trim().let { value ->
        when {
            value.isEmpty() -> value
            value.any { !it.isDigit() } -> value
            else -> "${value}岁"
        }
    }

/** Caption explaining how the dentition stage was chosen. */
internal fun dentitionStageCaption(stage: String?, source: String?, patientAgeText: String?): String {
    // A missing age is treated like an empty one.
    val ageText = dentitionAgeText(patientAgeText ?: "")
    val label = FullMouthDentition.label(stage)
    // A manual choice is captioned as manual even when the profile has no age.
    if (source == "manual") {
        return "已手动改为 $label" +
            if (ageText.isEmpty()) "（档案里没有年龄）。" else "（档案年龄：$ageText）。"
    }
    // Any non-manual source without an age gets the default caption.
    return if (source == "default" || ageText.isEmpty()) {
        "档案里没有年龄，默认 13岁以上；不对可以改。只影响这次的牙位图，不改患者档案里的年龄。"
    } else {
        "按档案年龄（$ageText）自动选好；不准可以改。只影响这次的牙位图，不改患者档案里的年龄。"
    }
}

/**
 * Exact match only; a blank scope is not area here, unlike isAreaFinding on findings.
 */
internal val HopuChairsideIssueOptionDTO.isAreaScope: Boolean
    get() = scope == CHAIRSIDE_SCOPE_AREA

/** An option fits a tooth class when it lists no classes at all or includes that class. */
internal fun HopuChairsideIssueOptionDTO.allowsToothClass(toothClass: String): Boolean =
    toothClasses.isEmpty() || toothClass in toothClasses

/** Reportable, non-area options that fit every selected tooth class. */
internal fun chairsideToothIssueOptions(
    options: List<HopuChairsideIssueOptionDTO>,
    selectedToothClasses: Collection<String>,
): List<HopuChairsideIssueOptionDTO> =
    options.filter { it.reportable && !it.isAreaScope && selectedToothClasses.all(it::allowsToothClass) }

/**
 * Area options are not filtered by tooth class.
 */
internal fun chairsideAreaIssueOptions(
    options: List<HopuChairsideIssueOptionDTO>,
): List<HopuChairsideIssueOptionDTO> =
    options.filter { it.reportable && it.isAreaScope }

/** Keeps input order inside each group, groups in first-seen order. */
internal fun groupedChairsideIssueOptions(
    options: List<HopuChairsideIssueOptionDTO>,
): List<Pair<String, List<HopuChairsideIssueOptionDTO>>> =
    options.groupBy { it.group }.map { it.key to it.value.toList() }

/**
 * On a duplicate code the later entry wins, so a deciduous option's label replaces a permanent
 * option's label for the same code.
 */
internal fun chairsideToothLabels(
    toothOptions: List<HopuChairsideOptionDTO>,
    deciduousToothOptions: List<HopuChairsideOptionDTO>,
): Map<String, String> =
    (toothOptions + deciduousToothOptions).associate { it.code to it.label }

/**
 * A blank class falls back to the class derived from the code.
 */
internal fun chairsideToothClasses(
    toothOptions: List<HopuChairsideOptionDTO>,
    deciduousToothOptions: List<HopuChairsideOptionDTO>,
): Map<String, String> =
    (toothOptions + deciduousToothOptions).associate { it.code to it.toothClass.ifBlank { FullMouthDentition.toothClassOf(it.code) } }

/** position → first recorded tooth code there, skipping codes that are not teeth.
 *  [excludingFindingId] leaves one finding out, so an edited finding does not collide with itself. */
internal fun chairsideTakenPositions(
    findings: List<HopuChairsideFindingDTO>,
    excludingFindingId: String? = null,
): Map<String, String> {
    val taken = linkedMapOf<String, String>()
    findings.forEach { finding ->
        if (finding.id == excludingFindingId) return@forEach
        // Codes are trimmed before the check, so a padded code still counts as a tooth.
        val code = finding.toothCode.trim()
        if (FullMouthDentition.isTooth(code)) {
            // putIfAbsent keeps the first finding's code for each position and drops later codes
            // there; the linked map keeps first-seen order.
            taken.putIfAbsent(FullMouthDentition.positionKey(code), code)
        }
    }
    return taken
}

/**
 * One finding per position: the code that blocks [code] (another recorded code at the position,
 * or another code already selected in [selected]), or null when it is free.
 */
internal fun chairsidePositionBlocker(
    code: String,
    taken: Map<String, String>,
    selected: Collection<String>,
): String? {
    val position = FullMouthDentition.positionKey(code)
    val takenCode = taken[position]
    // A finding already recorded with this same code does not block it; only a different code at
    // the position does.
    if (takenCode != null && takenCode != code) return takenCode
    return selected.firstOrNull { it != code && FullMouthDentition.positionKey(it) == position }
}

/**
 * The blocker came from the recorded findings exactly when it equals the taken code for its
 * position; otherwise it came from the current selection.
 */
internal fun chairsidePositionBlockedMessage(
    code: String,
    blocker: String,
    taken: Map<String, String>,
): String = if (taken[FullMouthDentition.positionKey(code)] == blocker) {
    "这个位置已经记了 $blocker"
} else {
    "这个位置已经选了 $blocker"
}

/**
 * distinct drops duplicate codes before sorting.
 */
internal fun sortedToothCodes(codes: Collection<String>): List<String> =
    codes.distinct().sortedBy(FullMouthDentition::sortKey)

/**
 * The picker's selection headline: the sorted codes followed by their labels, where a label drops
 * its quadrant prefix when it repeats the previous label's prefix.
 */
internal fun chairsideSelectionSummary(
    codes: List<String>,
    labels: Map<String, String>,
): String {
    val sorted = sortedToothCodes(codes)
    if (sorted.isEmpty()) return ""
    if (sorted.size == 1) {
        val code = sorted.single()
        val label = labels[code] ?: code
        return "已选：$label（$code）"
    }
    val sextants = listOf("右上", "左上", "左下", "右下")
    var previousSextant: String? = null
    val labelsOut = sorted.map { code ->
        val label = labels[code] ?: code
        val sextant = sextants.firstOrNull { label.startsWith(it) }
        val displayed = if (sextant != null && sextant == previousSextant) {
            label.removePrefix(sextant)
        } else {
            label
        }
        // Updated even when no prefix matched, so a label without a prefix makes the next label
        // show its prefix again. With labels 右上X, 右上Y and 左上Z the output is 右上X、Y、左上Z.
        previousSextant = sextant
        displayed
    }
    return "已选 ${sorted.size} 颗：${sorted.joinToString("、")}（${labelsOut.joinToString("、")}）"
}

// MARK: - Report rows

/** The location text: the stored location label; else the tooth label with its code; else the
 *  tooth label alone; "区域" as the last resort. */
internal val HopuChairsideFindingDTO.displayLocation: String
    get() = locationLabel.ifBlank {
        when {
            // With no patient label the code stands in for it, giving text like 11（11）.
            toothCode.isNotBlank() -> "${toothPatientLabel.ifBlank { toothCode }}（$toothCode）"
            toothPatientLabel.isNotBlank() -> toothPatientLabel
            else -> "区域"
        }
    }

/**
 * A blank scope counts as area only when the tooth code is blank too.
 */
internal val HopuChairsideFindingDTO.isAreaFinding: Boolean
    get() = scope == CHAIRSIDE_SCOPE_AREA || (scope.isBlank() && toothCode.isBlank())

/** Report rows: reportable findings, tooth findings first in tooth order, area findings last. */
internal fun chairsideReportRows(findings: List<HopuChairsideFindingDTO>): List<HopuChairsideReportFindingDTO> =
    findings
        .filter(HopuChairsideFindingDTO::reportable)
        .sortedWith(
            compareBy(
                { if (it.isAreaFinding) 1 else 0 },
                { FullMouthDentition.sortKey(it.toothCode) },
            ),
        )
        .map { finding ->
            val area = finding.isAreaFinding
            // Area rows carry an empty tooth code and the label 区域; every other row is written
            // with scope "tooth", whatever scope the finding had.
            HopuChairsideReportFindingDTO(
                findingId = finding.id,
                locationLabel = if (area) "区域" else finding.toothPatientLabel,
                toothCode = if (area) "" else finding.toothCode,
                patientLabel = finding.patientLabel,
                clinicianLabel = finding.clinicianLabel,
                treatedThisVisit = finding.treatedThisVisit,
                scope = if (area) CHAIRSIDE_SCOPE_AREA else "tooth",
                toothKind = finding.toothKind,
                toothClass = finding.toothClass,
            )
        }

/** The fields of [draft] that differ from [original]; null when nothing, scope included, changed. */
internal fun chairsideFindingChange(
    original: HopuChairsideFindingDTO,
    draft: ChairsideFindingDraft,
): ChairsideFindingChange? {
    // Only the first selected code is compared; an empty selection compares as "".
    val toothCode = if (draft.area) "" else draft.toothCodes.firstOrNull().orEmpty()
    val tagChanged = draft.issueTag != original.issueTag
    // Never true for an area draft, so switching to area reports no tooth change; that switch
    // shows up only through scopeChanged.
    val toothChanged = !draft.area && toothCode != original.toothCode
    val treatedChanged = draft.treated != original.treatedThisVisit
    val scopeChanged = draft.area != original.isAreaFinding
    // A change of scope alone still returns a change with all three fields null, so all-null
    // fields do not mean nothing changed.
    return if (!tagChanged && !toothChanged && !treatedChanged && !scopeChanged) {
        null
    } else {
        ChairsideFindingChange(
            if (tagChanged) draft.issueTag else null,
            if (toothChanged) toothCode else null,
            if (treatedChanged) draft.treated else null,
        )
    }
}
