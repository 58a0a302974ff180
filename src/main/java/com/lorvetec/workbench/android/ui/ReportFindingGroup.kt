/*
 * Bundles one keyed group of report findings with an optional main photo and any extra photos, so
 * they can be shown together.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuChairsideReportFindingDTO
import com.lorvetec.workbench.android.api.HopuChairsideReportPhotoDTO

internal data class ReportFindingGroup(
    val key: String,
    val photo: HopuChairsideReportPhotoDTO?,
    val extraPhotos: List<HopuChairsideReportPhotoDTO>,
    val rows: List<HopuChairsideReportFindingDTO>,
)
