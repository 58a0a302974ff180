/*
 * Holds one page of staff options together with its paging numbers.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Missing fields take their defaults, so {} decodes as no items, total 0, limit 10, offset 0.
 */
@Serializable
data class HopuPairingStaffOptionPageDTO(
    val items: List<HopuPairingStaffOptionDTO> = emptyList(),
    val total: Int = 0,
    val limit: Int = 10,
    val offset: Int = 0,
)
