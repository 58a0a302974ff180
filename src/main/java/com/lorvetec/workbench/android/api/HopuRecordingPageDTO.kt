/*
 * Holds one page of recordings decoded from JSON, with the total, page number and page size
 * alongside the items.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Page size is read from either "page_size" or "pageSize" and written as "page_size"; a missing
 * counts object decodes as an empty map.
 */
@Serializable
@OptIn(ExperimentalSerializationApi::class)
data class HopuRecordingPageDTO(
    val items: List<HopuRecordingDTO>,
    val total: Int,
    val page: Int,
    @SerialName("page_size") @JsonNames("pageSize") val pageSize: Int,
    val counts: Map<String, Int> = emptyMap(),
)
