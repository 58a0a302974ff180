/*
 * One captured PCM chunk and its level; onFrame writes the bytes into segments.
 */
package com.lorvetec.workbench.android.audio

data class StreamingPcmFrame(
    val bytes: ByteArray,
    val level: Float,
)
