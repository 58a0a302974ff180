/*
 * Loads a follow-up visit analysis for one item in a coroutine and reflects its progress in
 * Compose state. Each call sets the loading flag, clears the earlier error, stores the result and
 * raises the show flag on success, or records a message on failure.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuFollowupVisitAnalysisDTO
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FollowupVisitAnalysisLauncher(
    private val scope: CoroutineScope,
    private val api: HopuApiClient,
    private val itemId: String,
    private val visitAnalysis: MutableState<HopuFollowupVisitAnalysisDTO?>,
    private val showVisitAnalysis: MutableState<Boolean>,
    private val visitAnalysisError: MutableState<String?>,
    private val loadingVisitAnalysis: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        loadingVisitAnalysis.value = true
        visitAnalysisError.value = null
        scope.launch {
            try {
                visitAnalysis.value = api.followupVisitAnalysis(itemId)
                showVisitAnalysis.value = true
            } catch (error: CancellationException) {
                // Rethrown so cancelling the scope stops the coroutine instead of being shown as a
                // load error.
                throw error
            } catch (error: Exception) {
                // A null or blank message falls back to the fixed text.
                visitAnalysisError.value = error.message?.takeIf { it.isNotBlank() } ?: "那天的经营日报分析没取到"
            } finally {
                // This also runs on cancellation, so loading never stays set.
                loadingVisitAnalysis.value = false
            }
        }
    }
}
