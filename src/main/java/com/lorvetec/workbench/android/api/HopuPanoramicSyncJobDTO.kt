/*
 * Holds one sync job's status, stage, image and AI progress, terminal flag and optional error
 * details as a serializable value.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * When decoding, the fields that default to null may be missing, but every other field must be
 * present.
 */
@Serializable
data class HopuPanoramicSyncJobDTO(
    val syncId: String,
    val id: String,
    val flowId: String,
    val recordId: String? = null,
    val status: String,
    val stage: String,
    val stageLabel: String,
    val imageSynced: Boolean,
    val aiStatus: String,
    val terminal: Boolean,
    val errorMessage: String? = null,
    val errorCode: String? = null,
    val queuedAt: String? = null,
)
