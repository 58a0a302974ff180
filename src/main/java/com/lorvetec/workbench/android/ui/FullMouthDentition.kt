package com.lorvetec.workbench.android.ui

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
