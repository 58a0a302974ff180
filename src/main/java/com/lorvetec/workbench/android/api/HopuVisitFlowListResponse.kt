/*
 * Carries one page of visit flows with total, limit and offset for paging.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Decoding fails if any field but counts is missing.
 */
@Serializable
data class HopuVisitFlowListResponse(
    val items: List<HopuVisitFlowDTO>,
    val total: Int,
    val limit: Int,
    val offset: Int,
    val counts: HopuVisitFlowCountsDTO? = null,
)
