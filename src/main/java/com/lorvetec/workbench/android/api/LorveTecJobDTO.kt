/*
 * Holds a job's id, status and progress; errors default to empty strings.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class LorveTecJobDTO(
    val jobId: String,
    val status: String,
    val progress: Int = 0,
    val errorCode: String = "",
    val errorMessage: String = ""
)
