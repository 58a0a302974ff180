/*
 * Separates phone recordings from meeting recordings, and the upload worker picks its endpoints by
 * this value.
 */
package com.lorvetec.workbench.android.audio

import kotlinx.serialization.Serializable

@Serializable
enum class ReliableRecordingKind {
    PHONE,
    MEETING,
}
