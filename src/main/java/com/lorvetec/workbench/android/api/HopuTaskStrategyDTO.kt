/*
 * Carries a task's optional rule key and release id, both null when missing.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuTaskStrategyDTO(
    @SerialName("rule_key") @JsonNames("ruleKey") val ruleKey: String? = null,
    @SerialName("release_id") @JsonNames("releaseId") val releaseId: String? = null,
)
