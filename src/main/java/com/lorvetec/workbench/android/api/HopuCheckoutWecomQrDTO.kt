package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * 离院 · 企微管家渠道：绑定二维码状态。
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HopuCheckoutWecomQrDTO(
    val available: Boolean,
    val reason: String? = null,
    @SerialName("qr_url")
    @JsonNames("qrUrl")
    val qrUrl: String? = null,
    val state: String? = null,
    @SerialName("expires_at")
    @JsonNames("expiresAt")
    val expiresAt: String? = null,
    @SerialName("manager_name")
    @JsonNames("managerName")
    val managerName: String? = null,
    @SerialName("tenant_name")
    @JsonNames("tenantName")
    val tenantName: String? = null,
    val patient: HopuCheckoutWecomPatientDTO? = null,
    val bound: Boolean = false,
    @SerialName("bound_at")
    @JsonNames("boundAt")
    val boundAt: String? = null,
    val conflict: Boolean = false,
    @SerialName("checkout_completed")
    @JsonNames("checkoutCompleted")
    val checkoutCompleted: Boolean = false,
)
