/*
 * Serializable visit-statistics summary whose absent fields default to zero or null; the computed
 * cells list formats them as six display strings in a fixed order.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/** 访问统计摘要 */
@Serializable
data class HopuAssessmentViewStatsDTO(
    val openCount: Int = 0,
    val firstOpenDelayMinutes: Int? = null,
    val staySeconds: Int = 0,
    val viewPercent: Int? = null,
    val imageZoomCount: Int = 0,
    val pdfOpenCount: Int = 0,
    val pdfDownloadCount: Int = 0,
) {
    /** 展示用单元格：打开次数、首次打开延迟、停留时长、浏览比例、图片放大次数、PDF 次数 */
    val cells: List<String>
        get() {
            val first =
                when (val f = firstOpenDelayMinutes) {
                    // A null delay shows a dash, as does a null viewPercent below.
                    null -> "—"
                    else -> if (f < 1) "不到 1 分钟" else "$f 分钟"
                }
            // For example, 125 seconds becomes "2 分 5 秒".
            val stay = "${staySeconds / 60} 分 ${staySeconds % 60} 秒"
            val viewStr = viewPercent?.let { "$it%" } ?: "—"
            val zoomStr = "$imageZoomCount 次"
            // PDF opens and downloads share one cell: 3 and 2 give "5 次".
            val pdfStr = "${pdfOpenCount + pdfDownloadCount} 次"
            return listOf("${openCount} 次", first, stay, viewStr, zoomStr, pdfStr)
        }
}
