/*
 * Turns PhoneSessionCreator into a no-argument callback. Each call launches a new coroutine in the
 * given scope and runs a fresh creator over the same shared states.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("FunctionName", "LongParameterList")
internal class PhoneSessionCreatorLauncher(
    private val scope: CoroutineScope,
    private val phoneSessionId: MutableState<String>,
    private val session: AppSession,
    private val patientId: MutableState<String>,
    private val patientName: MutableState<String>,
    private val onChanged: () -> Unit,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The launched job is not kept, so the caller cannot cancel it separately; it ends with
        // the scope.
        scope.launch {
            PhoneSessionCreator(
                phoneSessionId = phoneSessionId,
                session = session,
                patientId = patientId,
                patientName = patientName,
                onChanged = onChanged,
                message = message,
            ).invoke(this)
        }
    }
}
