/*
 * Immutable operation record in which only taskId and patientName may be null.
 */
package com.lorvetec.workbench.android.session

data class HopuPanoramicCandidateOperation(
    val token: String,
    val taskId: String?,
    val flowId: String,
    val patientName: String?,
    val startedAtEpochMillis: Long,
)
