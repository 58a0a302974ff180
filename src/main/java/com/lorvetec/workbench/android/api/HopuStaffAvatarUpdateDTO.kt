/*
 * Holds a staff avatar update for JSON: a required key and an optional URL, which becomes null
 * when the input lacks it.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * JsonNames is experimental, so the opt-in is needed; JSON output uses the snake_case names, while
 * decoding also accepts the camelCase ones.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HopuStaffAvatarUpdateDTO(
    @SerialName("avatar_key")
    @JsonNames("avatarKey")
    val avatarKey: String,
    @SerialName("avatar_url")
    @JsonNames("avatarUrl")
    val avatarUrl: String? = null,
)
