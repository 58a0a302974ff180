/*
 * Streams recorded audio frames to a voice-recognition session in chunks and reports the partial
 * transcripts. Frames are buffered until at least 16,000 bytes collect, then uploaded with a
 * rising sequence number starting at 0. When the channel closes, any remainder goes out with the
 * next number. Each non-blank result is combined with baseText, stored in latestTranscript and
 * passed to onTranscript.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuAssistantVoiceRecognitionDTO
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.channels.Channel

private suspend fun uploadQuickNoteVoiceStream(
    frames: Channel<ByteArray>,
    onAppendVoiceStreamChunk: suspend (
        voiceSessionId: String,
        sequence: Int,
        bytes: ByteArray,
    ) -> HopuAssistantVoiceRecognitionDTO,
    activeJobId: String,
    onTranscript: (String) -> Unit,
    baseText: MutableState<String>,
    latestTranscript: MutableState<String>,
) {
    val buffer = ByteArrayOutputStream(16_000)
    var sequence = 0
    for (frame in frames) {
        buffer.write(frame)
        // A chunk can exceed 16,000 bytes, so with 10,000-byte frames the first upload carries
        // 20,000.
        if (buffer.size() >= 16_000) {
            val response = onAppendVoiceStreamChunk(activeJobId, sequence, buffer.toByteArray())
            sequence += 1
            if (response.text.isNotBlank()) {
                quickNoteSpeechCaptureSetLatestTranscript(latestTranscript, quickNoteSpeechCaptureCombinedTranscript(baseText, response.text))
                onTranscript(quickNoteSpeechCaptureLatestTranscript(latestTranscript))
            }
            buffer.reset()
        }
    }
    // Nothing is sent here when no frames arrived or the last frame ended exactly on a chunk
    // boundary.
    if (buffer.size() > 0) {
        val response = onAppendVoiceStreamChunk(activeJobId, sequence, buffer.toByteArray())
        if (response.text.isNotBlank()) {
            quickNoteSpeechCaptureSetLatestTranscript(latestTranscript, quickNoteSpeechCaptureCombinedTranscript(baseText, response.text))
            onTranscript(quickNoteSpeechCaptureLatestTranscript(latestTranscript))
        }
    }
}
