/*
 * Turns a press-and-hold on the chat input bar into a voice session driven by pointer events. Each
 * gesture waits for the first finger down, calls startVoice with all the shared state holders and
 * callbacks, then follows that finger's vertical movement until no pointer is pressed. The final
 * cancel flag from that tracking is passed to finishVoice. State is shared with those helpers only
 * through the passed MutableState objects.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuAssistantVoiceRecognitionDTO
import com.lorvetec.workbench.android.audio.AndroidStreamingPcmRecorder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

/** 语音输入手势：按下开始录音，上滑取消，松开结束。 */
internal suspend fun PointerInputScope.chatInputBarVoiceGesture(
    isSending: Boolean,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    isRecognizing: MutableState<Boolean>,
    recorder: AndroidStreamingPcmRecorder,
    scope: CoroutineScope,
    liveAudioLevel: MutableState<Float>,
    hapticFeedback: HapticFeedback,
    isPressing: MutableState<Boolean>,
    isCancelling: MutableState<Boolean>,
    liveTranscript: MutableState<String>,
    voiceStatus: MutableState<String>,
    activeFrames: MutableState<Channel<ByteArray>?>,
    releaseSignal: MutableState<CompletableDeferred<Boolean>?>,
    onStartVoiceStream: suspend () -> HopuAssistantVoiceRecognitionDTO,
    onCancelVoiceStream: suspend (String) -> Unit,
    onFinishVoiceStream: suspend (String) -> HopuAssistantVoiceRecognitionDTO,
    onVoiceStreamResult: suspend (String) -> HopuAssistantVoiceRecognitionDTO,
    onSendVoiceText: (String) -> Unit,
    onAppendVoiceStreamChunk: suspend (String, Int, ByteArray) -> HopuAssistantVoiceRecognitionDTO,
    voiceSessionJob: MutableState<Job?>,
) {
    // awaitEachGesture runs this block once per gesture and waits for every pointer to lift before
    // starting the next one.
    awaitEachGesture {
                val down = awaitFirstDown()
                // Consuming the down marks it as handled, so other pointer handlers that check
                // consumption see the press as taken.
                down.consume()
                // The session starts on the press itself, before any movement is known.
                startVoice(
                    isSending,
                    context,
                    permissionLauncher,
                    isRecognizing,
                    recorder,
                    scope,
                    liveAudioLevel,
                    hapticFeedback,
                    isPressing,
                    isCancelling,
                    liveTranscript,
                    voiceStatus,
                    activeFrames,
                    releaseSignal,
                    onStartVoiceStream,
                    onCancelVoiceStream,
                    onFinishVoiceStream,
                    onVoiceStreamResult,
                    onSendVoiceText,
                    onAppendVoiceStreamChunk,
                    voiceSessionJob,
                )

                // Track whether user is swiping up to cancel
                var cancelling = false
                while (true) {
                    val event = awaitPointerEvent()
                    // Only the pointer that started the gesture decides cancelling; other fingers
                    // are ignored here.
                    val change = event.changes.firstOrNull { it.id == down.id }
                    if (change != null) {
                        change.consume()
                        val dy = change.position.y - down.position.y
                        // Compose y grows downward, so an upward slide gives a negative dy. At
                        // density 2, 70dp is 140px: from a down at y=500, moving to y=350 gives
                        // dy=-150 and cancels, and sliding back to y=400 gives -100 and clears it
                        // again.
                        cancelling = dy < -70.dp.toPx()
                        isCancelling.value = cancelling
                    }
                    // The loop ends only when every pointer in the event is up, not just the first
                    // one.
                    if (event.changes.none { it.pressed }) break
                }
                // finishVoice gets the cancel state from the last event that still held the
                // tracked pointer.
                finishVoice(
                    hapticFeedback,
                    recorder,
                    isPressing,
                    isCancelling,
                    voiceStatus,
                    releaseSignal,
                    context,
                    isRecognizing,
                    cancelling,
                )
    }
}
