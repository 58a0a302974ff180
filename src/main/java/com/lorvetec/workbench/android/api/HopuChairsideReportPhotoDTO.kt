package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * 单张现场报告照片。
 *
 * @property url 照片访问 URL。
 * @property width 照片宽度。
 * @property height 照片高度。
 */
@Serializable
data class HopuChairsideReportPhotoDTO(
    val url: String = "",
    val width: Int = 0,
    val height: Int = 0
)
