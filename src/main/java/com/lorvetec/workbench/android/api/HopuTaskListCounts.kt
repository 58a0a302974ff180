/*
 * Three serializable task tallies, each decoding as zero when its field is absent.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuTaskListCounts(
    val pending: Int = 0,
    val journey: Int = 0,
    val completed: Int = 0,
)
