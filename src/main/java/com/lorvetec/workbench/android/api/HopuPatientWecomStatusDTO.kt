/*
 * Wraps the contact status; a missing contact key decodes as unbound with null times.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
internal data class HopuPatientWecomStatusDTO(
    val contact: HopuPatientWecomContactDTO = HopuPatientWecomContactDTO()
)
