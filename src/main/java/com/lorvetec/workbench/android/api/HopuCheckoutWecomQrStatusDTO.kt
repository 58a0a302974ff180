/*
 * Holds a checkout QR binding status decoded from JSON; every field has a default, so missing keys
 * give false or null instead of failing.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Encoding writes the snake_case keys, and decoding also accepts the camelCase spellings.
 */
@Serializable
data class HopuCheckoutWecomQrStatusDTO(
    val bound: Boolean = false,
    @SerialName("bound_at")
    @JsonNames("boundAt")
    val boundAt: String? = null,
    val conflict: Boolean = false,
    @SerialName("expires_at")
    @JsonNames("expiresAt")
    val expiresAt: String? = null,
    @SerialName("checkout_completed")
    @JsonNames("checkoutCompleted")
    val checkoutCompleted: Boolean = false,
)
