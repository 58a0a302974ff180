/*
 * Turns RecordingConfigLoader into a no-argument callback that launches a new coroutine in the
 * given scope on each call.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("FunctionName")
internal class RecordingConfigLauncher(
    private val scope: CoroutineScope,
    private val session: AppSession,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            RecordingConfigLoader(session, message).invoke(this)
        }
    }
}
