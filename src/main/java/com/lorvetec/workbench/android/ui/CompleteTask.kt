/*
 * Submits a task's completion through the session API and mirrors the result in Compose state;
 * success clears the task being completed and its feedback text and bumps the refresh counter.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun completeTask(
  session: AppSession,
  task: HopuTaskDTO,
  feedback: String,
  completionFeedbackMode: MutableState<TaskCompletionFeedbackMode>,
  completingTask: MutableState<HopuTaskDTO?>,
  completionFeedbackText: MutableState<String>,
  refreshCount: MutableIntState,
  visitTaskActionError: MutableState<String?>,
) {
  runCatching {
    // The channel is "phone" only in Voice mode and "wechat" otherwise; the task's row version
    // goes along as the expected version.
    session.api.completeTask(
      id = task.id,
      notes = feedback,
      feedbackChannel = if (completionFeedbackMode.value == TaskCompletionFeedbackMode.Voice) {
        "phone"
      } else {
        "wechat"
      },
      recordingIds = task.recordingIds,
      expectedRowVersion = task.rowVersion,
    )
  }.onSuccess {
    completingTask.value = null
    completionFeedbackText.value = ""
    refreshCount.intValue += 1
  }.onFailure { error ->
    visitTaskActionError.value = error.message?.takeIf { it.isNotBlank() }
      ?: "\u4efb\u52a1\u66f4\u65b0\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
  }
}
