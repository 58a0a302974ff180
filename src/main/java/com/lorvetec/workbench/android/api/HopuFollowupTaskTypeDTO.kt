package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * 跟进任务类型单条目 DTO.
 *
 * @param key 任务类型 key
 * @param name 显示名
 * @param tone 配色, 默认 `primary`
 * @param total 该类型 task 数
 */
@Serializable
data class HopuFollowupTaskTypeDTO(
    val key: String,
    val name: String = "",
    val tone: String = "primary",
    val total: Int = 0,
)
