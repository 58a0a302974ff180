/*
 * Saves one person's monthly leave dates through the session API on a coroutine. A saving flag is
 * set around the call, success is routed to a callback and failure to an error message.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuMonthlyConsultationLeavePersonDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveLeaveAction(
    private val person: HopuMonthlyConsultationLeavePersonDTO?,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val session: AppSession,
    private val month: String,
    private val dates: MutableState<Set<String>>,
    private val manualDates: MutableState<Set<String>>,
    private val workingDates: MutableState<Set<String>>,
    private val onSaved: () -> Unit,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Without a person the action does nothing, and the saving flag is left untouched.
        val dto = person ?: return

        saving.value = true

        scope.launch {
            val result = runCatching {
                // The three sets are read when the coroutine runs, not when the action was built,
                // and they are sent as lists in natural string order.
                session.api.updateMonthlyConsultationLeave(
                    month,
                    dto,
                    dates.value.sorted(),
                    manualDates.value.sorted(),
                    workingDates.value.sorted(),
                )
            }

            if (result.isSuccess) onSaved()
            // On failure the exception message goes to the error state, or a fixed fallback text
            // when the message is null. Success leaves any earlier error as it was.
            result.exceptionOrNull()?.let { error.value = it.message ?: "保存失败" }

            // This runs after both outcomes, so the saving flag is cleared whether the call
            // succeeded or failed.
            saving.value = false
        }
    }
}
