/*
 * Pairs a photo position with a file extension for an upload; the extension defaults to jpg.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuIntraoralUploadFilePayload(
    val position: String,
    val extension: String = "jpg"
)
