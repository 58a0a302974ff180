/*
 * Routes a tapped notification message. The open_patient action opens the patient named by the
 * card's patientId, and any other action goes to the supplied callback.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuAssistantMessageDTO
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope

internal class NotificationActionHandler(
    private val onNotificationAction: (HopuAssistantMessageDTO) -> Unit,
    private val scope: CoroutineScope,
    private val isLoadingChatPatient: MutableState<Boolean>,
    private val chatPatientError: MutableState<String?>,
    private val session: AppSession,
    private val chatPatientDetail: MutableState<HopuPatientDTO?>,
) : (HopuAssistantMessageDTO) -> Unit {
    override fun invoke(message: HopuAssistantMessageDTO) {
        // This is an exact, case-sensitive string match, so a null or differently spelled action
        // falls through to onNotificationAction.
        if (message.notificationAction == "open_patient") {
            // Uses the same loading, error and detail state holders as OpenPatientHandler, so both
            // entry points feed one set of state.
            openAssistantPatient(scope, isLoadingChatPatient, chatPatientError, session, chatPatientDetail, message.cardText("patientId"))
        } else {
            onNotificationAction(message)
        }
    }
}
