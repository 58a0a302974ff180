/*
 * A callback that starts a family-candidate search for the patient in the given coroutine scope.
 * It passes on the edit permission together with the keyword, searching-flag and candidate-list
 * states.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuPatientDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class PatientFamilySearchAction(
    private val scope: CoroutineScope,
    private val canEdit: Boolean,
    private val isSearching: MutableState<Boolean>,
    private val client: HopuApiClient,
    private val keyword: MutableState<String>,
    private val patientId: String,
    private val candidates: MutableState<List<HopuPatientDTO>>
) : () -> Unit {
    override fun invoke() {
        // launch returns without waiting, so invoke ends before the search does, and each call
        // starts its own coroutine.
        scope.launch {
            patientFamilySheetSearch(
                canEdit = canEdit,
                isSearching = isSearching,
                client = client,
                keyword = keyword,
                patientId = patientId,
                candidates = candidates
            )
        }
    }
}
