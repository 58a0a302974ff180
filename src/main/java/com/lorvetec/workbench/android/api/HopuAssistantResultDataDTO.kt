package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/** 结果摘要数据，字段均可为空。 */
@Serializable
data class HopuAssistantResultDataDTO(
    val patient: PatientRef? = null,
) {
    /** id / dbId / name 均可为空；[dbId] 的 JSON 键为 `db_id`，也接受 `dbId`。 */
    @OptIn(ExperimentalSerializationApi::class)
    @Serializable
    data class PatientRef(
        val id: String? = null,
        @SerialName("db_id")
        @JsonNames("dbId")
        val dbId: String? = null,
        val name: String? = null,
    )
}
