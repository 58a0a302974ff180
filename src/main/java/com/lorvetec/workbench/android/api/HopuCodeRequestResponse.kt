/*
 * Holds the decoded reply to a code request, using snake_case JSON keys but also accepting
 * camelCase keys when decoding.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding fails if sent or requires_password_setup is missing, while an absent debug_code leaves
 * debugCode null.
 */
@Serializable
data class HopuCodeRequestResponse(
  val sent: Boolean,
  @SerialName("requires_password_setup")
  @JsonNames("requiresPasswordSetup")
  val requiresPasswordSetup: Boolean,
  @SerialName("debug_code")
  @JsonNames("debugCode")
  val debugCode: String? = null,
)
