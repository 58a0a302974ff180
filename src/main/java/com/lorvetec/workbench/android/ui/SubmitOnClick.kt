/*
 * Submits the current chairside record in a coroutine, then stores the returned state, clears the
 * error, sets submitted and calls onUploaded. busy stays true for the whole attempt and is reset
 * in finally.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuChairsideStateDTO
import com.lorvetec.workbench.android.session.AppSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class SubmitOnClick(
    private val scope: CoroutineScope,
    private val state: androidx.compose.runtime.MutableState<HopuChairsideStateDTO?>,
    private val session: AppSession,
    private val onUploaded: () -> Unit,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>,
    private val submitted: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Without a state or a record id the click does nothing and busy is never set.
        val currentState = state.value ?: return
        val recordId = currentState.recordId ?: return
        scope.launch {
            busy.value = true
            try {
                val next = session.api.submitChairsideCapture(recordId)
                state.value = next
                errorMessage.value = null
                submitted.value = true
                // submitted stays true for 700 ms before onUploaded runs; if the scope is
                // cancelled during the wait, onUploaded is skipped.
                delay(700)
                onUploaded()
            } catch (error: CancellationException) {
                // Cancellation is passed on; only real failures become an error message.
                throw error
            } catch (error: Throwable) {
                // A failure in the API call leaves state and submitted as they were.
                errorMessage.value = error.friendlyMessage()
            } finally {
                busy.value = false
            }
        }
    }
}
