package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/** 未计收入订单(排除口径,不计入本期收入) */
@Serializable
data class HopuBusinessCheckupExcludedDTO(
    /** 账龄口径:DAYS=天(日结) / HOURS=小时(按单实时) */
    val arrearsBasis: String? = null,
    /** 逾期患者数 */
    val overduePatients: Int? = null,
    /** 预交余额之和(负=欠款) */
    val negativeBalance: Double? = null,
    /** 余额为负患者数 */
    val negativeBalancePatients: Int? = null,
    /** 余额为 null(口径未知,不计负债)患者数 */
    val balanceUnknownPatients: Int? = null,
    /** 逾期账龄分级(单位由 arrearsBasis 决定) */
    val overdue: Double = 0.0,
    val unpaidOrders: Int = 0,
    val unpaidReceivable: Double = 0.0,
    val refunds: Int = 0,
    val voided: Int = 0,
)
