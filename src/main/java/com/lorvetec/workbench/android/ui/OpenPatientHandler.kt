/*
 * Adapts openAssistantPatient to a one-argument callback that takes a patient id. The scope, the
 * session and the chat's loading, error and detail state are bound at construction.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope

internal class OpenPatientHandler(
    private val scope: CoroutineScope,
    private val isLoadingChatPatient: MutableState<Boolean>,
    private val chatPatientError: MutableState<String?>,
    private val session: AppSession,
    private val chatPatientDetail: MutableState<HopuPatientDTO?>,
) : (String) -> Unit {
    /**
     * Each call is passed straight through; nothing is checked or cached here.
     */
    override fun invoke(patientId: String) = openAssistantPatient(scope, isLoadingChatPatient, chatPatientError, session, chatPatientDetail, patientId)
}
