/*
 * Serializable follow-up board whose fields all default, so missing keys still decode; it derives
 * from type and types whether switching is allowed and which options to list.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupBoardDTO(
    val date: String = "",
    val type: String = "all",
    val typeName: String = "回访计划",
    val supportsChannel: Boolean = true,
    val supportsBatchSend: Boolean = true,
    val types: List<HopuFollowupTaskTypeDTO> = emptyList(),
    val counts: HopuFollowupBoardCountsDTO = HopuFollowupBoardCountsDTO(),
    val careDrafting: Boolean = false,
    val echoCheck: HopuFollowupEchoCheckDTO = HopuFollowupEchoCheckDTO(),
    val total: Int = 0,
    val items: List<HopuFollowupBoardItemDTO> = emptyList(),
    val keyword: String = ""
) {
    /**
     * Example: types [a] with type "a" or "all" gives false; type "b" gives true.
     */
    val canSwitchType: Boolean
        // 有多个类型，或当前类型（非 all）不在类型列表中时可切换。
        get() = types.size > 1 || (type != "all" && types.none { it.key == type })

    /**
     * Example: type "b" with types [a] yields [a, b named typeName]; "all" returns types
     * unchanged, even if empty.
     */
    val typeOptions: List<HopuFollowupTaskTypeDTO>
        get() = if (type == "all" || types.any { it.key == type }) types else types + HopuFollowupTaskTypeDTO(key = type, name = typeName)
}
