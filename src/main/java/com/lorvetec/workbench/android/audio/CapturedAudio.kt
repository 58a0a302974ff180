package com.lorvetec.workbench.android.audio

import java.io.File

/** One finished recording: its file and whole seconds (at least 1). */
data class CapturedAudio(
    val file: File,
    val durationSeconds: Int,
)
