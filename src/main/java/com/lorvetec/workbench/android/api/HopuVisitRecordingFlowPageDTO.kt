/*
 * One serializable page of recording-flow items with total, limit and offset, each defaulted.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuVisitRecordingFlowPageDTO(
    val items: List<HopuVisitRecordingFlowDTO> = emptyList(),
    val total: Int = 0,
    val limit: Int = 10,
    val offset: Int = 0,
)
