/*
 * Fetches one page of a keyword patient search on a coroutine and merges it into the shared result
 * state. Invoking it again fetches the next page, because the offset is the number of results
 * already held. A busy flag blocks overlapping requests. A failure keeps the existing results and
 * only sets an error message.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PatientSearchAction(
    private val scope: CoroutineScope,
    private val isSearchingPatients: MutableState<Boolean>,
    private val patientSearch: MutableState<String>,
    private val session: AppSession,
    private val patientResults: MutableState<List<HopuPatientDTO>>,
    private val hasMorePatientResults: MutableState<Boolean>,
    private val patientSearchError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Ignores repeated taps while a request is in flight, so the same offset is never
        // requested twice at once.
        if (isSearchingPatients.value) return
        val keyword = patientSearch.value.trim()
        if (keyword.isBlank()) return
        isSearchingPatients.value = true
        scope.launch {
            runCatching { session.api.patients(limit = 10, offset = patientResults.value.size, keyword = keyword) }
                .onSuccess { response ->
                    // Append the new page, dropping duplicates by id, capped at 30 entries
                    patientResults.value = (patientResults.value + response)
                        .distinctBy { it.id }
                        .take(30)
                    // More pages are offered only after a full page and while under the cap. For
                    // example, 20 held plus 10 new gives 30, so this becomes false.
                    hasMorePatientResults.value = response.size == 10 && patientResults.value.size < 30
                    patientSearchError.value = null
                }
                .onFailure { patientSearchError.value = "患者列表加载失败" }
            // Cleared after either outcome, so later invocations are accepted again.
            isSearchingPatients.value = false
        }
    }
}
