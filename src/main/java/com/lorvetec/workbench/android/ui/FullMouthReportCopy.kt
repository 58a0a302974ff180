package com.lorvetec.workbench.android.ui

/**
 * 全口报告的静态文案常量。
 */
object FullMouthReportCopy {

    /** 报告阅读指南：每项为（标题, 说明）。 */
    val READ_GUIDE: List<Pair<String, String>> = listOf(
        "牙位总览图" to "红色是本次记录到的位置，绿色是本次已经处理的，灰色是本次未记录的牙位。",
        "每颗牙的四段说明" to "依次是：看到了什么、这意味着什么、为什么建议关注、建议怎么做。",
        "两种标记" to "「需要关注」是建议到院当面确认；「本次已处理」是本次就诊中已经完成的。",
    )

    /** 说明全口影像能看到和看不到的内容。 */
    const val PANORAMIC_SCOPE_NOTE =
        "关于全口影像能看到什么：它主要反映牙体硬组织、牙根、颌骨与阻生牙的整体情况；牙齿之间的早期问题、牙龈状况、牙齿里面神经的活力与咬合关系，仍需要结合口内检查和必要的局部检查判断。"

    /** 阅读指南：首条说明按牙位图布局与是否有区域发现生成，其余沿用 [READ_GUIDE]。 */
    internal fun readGuide(layout: ToothChartLayout, hasAreaFindings: Boolean): List<Pair<String, String>> =
        listOf(READ_GUIDE.first().first to fullMouthChartGuideText(layout, hasAreaFindings)) + READ_GUIDE.drop(1)

    /** 签名区的说明，按是否有全口影像调整措辞。 */
    fun signNote(hasPanoramic: Boolean): String =
        "本报告的每一项内容，均由下列医生结合本次拍摄的" +
            (if (hasPanoramic) "全口影像与口内照片" else "口内照片") +
            "逐项当面核对后确认。"
}
