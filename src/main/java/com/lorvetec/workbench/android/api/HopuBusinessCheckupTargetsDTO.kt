/*
 * Holds checkup targets, overrides, defaults and labels as string-keyed maps; any map missing from
 * decoded input becomes empty.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuBusinessCheckupTargetsDTO(
    val targets: Map<String, Double> = emptyMap(),
    val overrides: Map<String, Double> = emptyMap(),
    val defaults: Map<String, Double> = emptyMap(),
    val labels: Map<String, String> = emptyMap(),
)
