/*
 * Holds one visit-flow stage for kotlinx.serialization; the annotated fields use snake_case keys
 * and also accept camelCase keys when decoding.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding fails if id, kind, label, name or status is missing; other absent keys become null, or
 * false for isDeferred.
 */
@Serializable
data class HopuTaskVisitFlowStageDTO(
    val id: String,
    @SerialName("node_key") @JsonNames("nodeKey") val nodeKey: String? = null,
    val kind: String,
    val label: String,
    val name: String,
    val status: String,
    val position: String? = null,
    @SerialName("is_deferred") @JsonNames("isDeferred") val isDeferred: Boolean = false,
    @SerialName("deferred_from") @JsonNames("deferredFrom") val deferredFrom: String? = null,
    @SerialName("deferred_to") @JsonNames("deferredTo") val deferredTo: String? = null,
)
