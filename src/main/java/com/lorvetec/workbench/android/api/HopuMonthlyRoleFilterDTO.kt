/*
 * Serializable key and label pair; defaults let decoding accept payloads that omit either field.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuMonthlyRoleFilterDTO(
    val key: String = "",
    val label: String = "",
)
