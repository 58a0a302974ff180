/*
 * Carries a decision payload decoded from JSON by kotlinx.serialization, in which every field is
 * an optional string that stays null when its key is absent.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class LorveTecDecisionDTO(
    @JsonNames("nextBestAction")
    @SerialName("next_best_action")
    val nextBestAction: String? = null,
    val reason: String? = null,
    @JsonNames("ownerRole")
    @SerialName("owner_role")
    val ownerRole: String? = null,
    @JsonNames("stageSuggestion")
    @SerialName("stage_suggestion")
    val stageSuggestion: String? = null,
    @JsonNames("suggestedAction")
    @SerialName("suggested_action")
    val suggestedAction: String? = null,
    @JsonNames("taskSuggestion")
    @SerialName("task_suggestion")
    val taskSuggestion: String? = null,
    val priority: String? = null,
    @JsonNames("riskAlert")
    @SerialName("risk_alert")
    val riskAlert: String? = null,
)
