/*
 * Suspend action that loads one profile field's history for the current patient, stores it in
 * shared state and reports through done: null on success, a message on failure.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuProfileFieldHistoryDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

internal class FetchPatientFieldHistory(
    private val session: AppSession,
    private val fieldKey: String,
    private val currentPatientState: MutableState<HopuPatientDTO>,
    private val done: (String?) -> Unit,
    private val fieldHistoryState: MutableState<HopuProfileFieldHistoryDTO?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Every exception from the request, cancellation included, is caught here instead of
        // propagating to the caller.
        runCatching {
            session.api.patientProfileFieldHistory(currentPatient(currentPatientState).id, fieldKey)
        }.onSuccess {
            // The history is stored before done(null) runs, so the caller already sees it; failure
            // keeps the previous value.
            setFieldHistory(fieldHistoryState, it)
            done(null)
        }.onFailure {
            done("字段历史暂不可用")
        }
    }
}
