/*
 * Holds a contact's bound flag and its last bound and deleted times as unparsed strings.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
internal data class HopuPatientWecomContactDTO(
    val bound: Boolean = false,
    @JsonNames("last_bound_at")
    val lastBoundAt: String? = null,
    @JsonNames("last_deleted_at")
    val lastDeletedAt: String? = null
)
