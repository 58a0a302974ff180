/*
 * Upload states of a segment. The worker writes UPLOADED, FAILED and, on a remote reset, PENDING.
 */
package com.lorvetec.workbench.android.audio

import kotlinx.serialization.Serializable

@Serializable
enum class SegmentUploadState {
    PENDING,
    ISSUED,
    UPLOADING,
    CONFIRMING,
    UPLOADED,
    FAILED,
    MISSING,
}
