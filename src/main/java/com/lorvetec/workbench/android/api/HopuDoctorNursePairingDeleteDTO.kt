/*
 * Models the result of deleting a doctor–nurse pairing for kotlinx.serialization: the deleted item
 * and its previous status, plus optional details of a restored pairing's effective-to change, a
 * next scheduled pairing and the current pairing. Each field is written under its snake_case key,
 * and decoding also accepts the camelCase alias from @JsonNames when the Json instance allows
 * alternative names.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Only message, item and deletedPreviousStatus must be present when decoding; any other missing
 * key falls back to null, false or "not_required" for chainRepairStatus.
 */
@Serializable
data class HopuDoctorNursePairingDeleteDTO(
    val message: String,
    val item: HopuDoctorNursePairingDTO,
    @SerialName("deleted_previous_status")
    @JsonNames("deletedPreviousStatus")
    val deletedPreviousStatus: String,
    @SerialName("restored_pairing_id")
    @JsonNames("restoredPairingId")
    val restoredPairingId: String? = null,
    @SerialName("restored_effective_to_before")
    @JsonNames("restoredEffectiveToBefore")
    val restoredEffectiveToBefore: String? = null,
    @SerialName("restored_effective_to_after")
    @JsonNames("restoredEffectiveToAfter")
    val restoredEffectiveToAfter: String? = null,
    @SerialName("next_pairing_id")
    @JsonNames("nextPairingId")
    val nextPairingId: String? = null,
    @SerialName("has_next_scheduled")
    @JsonNames("hasNextScheduled")
    val hasNextScheduled: Boolean = false,
    @SerialName("current_pairing_id")
    @JsonNames("currentPairingId")
    val currentPairingId: String? = null,
    @SerialName("current_nurse_user_id")
    @JsonNames("currentNurseUserId")
    val currentNurseUserId: String? = null,
    @SerialName("current_nurse_name")
    @JsonNames("currentNurseName")
    val currentNurseName: String? = null,
    @SerialName("current_pairing_status")
    @JsonNames("currentPairingStatus")
    val currentPairingStatus: String? = null,
    @SerialName("has_current_pairing")
    @JsonNames("hasCurrentPairing")
    val hasCurrentPairing: Boolean = false,
    @SerialName("chain_repair_status")
    @JsonNames("chainRepairStatus")
    val chainRepairStatus: String = "not_required"
)
