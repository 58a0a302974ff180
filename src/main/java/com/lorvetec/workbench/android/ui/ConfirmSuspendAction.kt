/*
 * Confirms the chairside report for the current record id, raising busy for the duration of the
 * call and putting failures into errorMessage instead of throwing them.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.session.AppSession
import java.util.concurrent.CancellationException

internal class ConfirmSuspendAction(
    private val session: AppSession,
    private val onConfirmed: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val recordId: MutableState<String>,
    private val errorMessage: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        busy.value = true
        try {
            // recordId is read when the call runs, not when the action is built.
            session.api.confirmChairsideReport(recordId.value)
            errorMessage.value = null
            onConfirmed()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            errorMessage.value = e.message ?: "确认失败，请重试"
        } finally {
            // Runs on success, failure and cancellation, so the spinner always clears.
            busy.value = false
        }
    }
}
