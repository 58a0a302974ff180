/*
 * Supplies the accessibility semantics of the voice button as a function object that can be passed
 * where a semantics block is expected. It holds every state and callback that startVoice and
 * finishVoice take, and forwards them unchanged. An accessibility click therefore drives the same
 * recording session as the other callers of those functions. Which of the two is called depends
 * only on the shared pressing flag.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import com.lorvetec.workbench.android.api.HopuAssistantVoiceRecognitionDTO
import com.lorvetec.workbench.android.audio.AndroidStreamingPcmRecorder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

/**
 * The fields match the argument lists of startVoice and finishVoice. isSending is a plain Boolean
 * fixed at construction, unlike the MutableState fields, so a changed sending value is only seen
 * through a new instance.
 */
internal class VoiceButtonSemantics(
    private val isPressingState: MutableState<Boolean>,
    private val hapticFeedback: HapticFeedback,
    private val recorder: AndroidStreamingPcmRecorder,
    private val isCancellingState: MutableState<Boolean>,
    private val voiceStatusState: MutableState<String>,
    private val releaseSignalState: MutableState<CompletableDeferred<Boolean>?>,
    private val context: Context,
    private val isRecognizingState: MutableState<Boolean>,
    private val isSending: Boolean,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val liveAudioLevelState: MutableState<Float>,
    private val liveTranscriptState: MutableState<String>,
    private val activeFramesState: MutableState<Channel<ByteArray>?>,
    private val onStartVoiceStream: (suspend () -> HopuAssistantVoiceRecognitionDTO),
    private val onCancelVoiceStream: (suspend (String) -> Unit),
    private val onFinishVoiceStream: (suspend (String) -> HopuAssistantVoiceRecognitionDTO),
    private val onVoiceStreamResult: (suspend (String) -> HopuAssistantVoiceRecognitionDTO),
    private val onSendVoiceText: (String) -> Unit,
    private val onAppendVoiceStreamChunk: (suspend (String, Int, ByteArray) -> HopuAssistantVoiceRecognitionDTO),
    private val voiceSessionJobState: MutableState<Job?>,
) : (SemanticsPropertyReceiver) -> Unit {

    /**
     * Runs each time the semantics are built. The onClick lambda reads isPressingState when it is
     * invoked, not when it is registered, so it follows the current recording state.
     */
    override operator fun invoke(semantics: SemanticsPropertyReceiver) {
        // Marking the node as a button lets accessibility services announce it as one.
        semantics.role = Role.Button
        // Accessibility click toggles recording: finishes an active recording, otherwise starts one
        semantics.onClick {
            // An active recording is finished with cancelled set to false, so this path never
            // cancels. Otherwise startVoice receives the full set of stream callbacks and the
            // session job state.
            if (isPressingState.value) finishVoice(
                hapticFeedback = hapticFeedback,
                recorder = recorder,
                isPressingState = isPressingState,
                isCancellingState = isCancellingState,
                voiceStatusState = voiceStatusState,
                releaseSignalState = releaseSignalState,
                context = context,
                isRecognizingState = isRecognizingState,
                cancelled = false
            ) else startVoice(
                isSending = isSending,
                context = context,
                permissionLauncher = permissionLauncher,
                isRecognizingState = isRecognizingState,
                recorder = recorder,
                scope = scope,
                liveAudioLevelState = liveAudioLevelState,
                hapticFeedback = hapticFeedback,
                isPressingState = isPressingState,
                isCancellingState = isCancellingState,
                liveTranscriptState = liveTranscriptState,
                voiceStatusState = voiceStatusState,
                activeFramesState = activeFramesState,
                releaseSignalState = releaseSignalState,
                onStartVoiceStream = onStartVoiceStream,
                onCancelVoiceStream = onCancelVoiceStream,
                onFinishVoiceStream = onFinishVoiceStream,
                onVoiceStreamResult = onVoiceStreamResult,
                onSendVoiceText = onSendVoiceText,
                onAppendVoiceStreamChunk = onAppendVoiceStreamChunk,
                voiceSessionJobState = voiceSessionJobState
            )
            // Returning true reports to the accessibility framework that the click action was
            // handled.
            true
        }
    }
}
