/*
 * Suspend action that sends an owner-update payload for the current patient and, on success,
 * replaces the current patient state with the record the API returns.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuPatientOwnerUpdateDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

internal class UpdatePatientOwners(
    private val session: AppSession,
    private val payload: HopuPatientOwnerUpdateDTO,
    private val currentPatientState: MutableState<HopuPatientDTO>,
    private val onChanged: () -> Unit,
    private val finish: (Boolean) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        runCatching { session.api.updatePatientOwners(currentPatient(currentPatientState).id, payload) }
            .onSuccess {
                // The state is replaced before onChanged and finish(true) run, so both observe the
                // updated patient.
                setCurrentPatient(currentPatientState, it)
                onChanged()
                finish(true)
            }
            .onFailure { finish(false) }
    }
}
