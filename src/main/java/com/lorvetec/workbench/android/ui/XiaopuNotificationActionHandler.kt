/*
 * Adapts handleXiaopuNotificationAction to a single-argument callback over an assistant message.
 * The session, coroutine scope, snackbar host and the shared states for the task route, main tab
 * and panoramic picker flow id are captured at construction and passed through unchanged on every
 * call, so callers only supply the message.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuAssistantMessageDTO
import com.lorvetec.workbench.android.push.TaskPushRoute
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope

private class XiaopuNotificationActionHandler(
    private val session: AppSession,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val xiaopuTaskRouteDelegate: MutableState<TaskPushRoute?>,
    private val tabDelegate: MutableState<MainTab>,
    private val xiaopuPanoramicPickerFlowIdDelegate: MutableState<String?>,
) : (HopuAssistantMessageDTO) -> Unit {
    override fun invoke(message: HopuAssistantMessageDTO) {
        handleXiaopuNotificationAction(session, scope, snackbarHostState, xiaopuTaskRouteDelegate, tabDelegate, xiaopuPanoramicPickerFlowIdDelegate, message)
    }

}
