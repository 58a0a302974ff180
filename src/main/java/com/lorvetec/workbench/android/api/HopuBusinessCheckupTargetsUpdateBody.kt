/*
 * Keyed target values whose entries may be null; unlike the DTO's maps, this map has no default
 * and must be given.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuBusinessCheckupTargetsUpdateBody(
    val targets: Map<String, Double?>,
)
