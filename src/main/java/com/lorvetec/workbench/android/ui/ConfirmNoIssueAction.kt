/*
 * Confirms that a chairside visit has no issue. invoke clears the confirmation flag, then starts a
 * coroutine that reuses or creates a record and sends the no-issue confirmation through the
 * session's API. The coroutine sees busy state, chairside state and error text only through the
 * lambdas built in invoke, which wrap the shared MutableState holders.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuChairsideStateDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmNoIssueAction(private val task: HopuTaskDTO, private val scope: CoroutineScope, private val confirmNoIssueDelegate: MutableState<Boolean>, private val session: AppSession, private val onUploaded: () -> Unit, private val busyDelegate: MutableState<Boolean>, private val stateDelegate: MutableState<HopuChairsideStateDTO?>, private val errorMessageDelegate: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // The flag is cleared even when visitFlowId is null and nothing is launched.
        setConfirmNoIssue(confirmNoIssueDelegate, false)
        val visitFlowId = task.visitFlowId ?: return
        launchNoIssueConfirmation(scope = scope, visitFlowId = visitFlowId, session = session, onUploaded = onUploaded, busy = { value -> setBusy(busyDelegate, value) }, currentState = { currentChairsideState(stateDelegate) }, updateState = { value -> setChairsideState(stateDelegate, value) }, setErrorMessage = { message -> setChairsideErrorMessage(errorMessageDelegate, message) })
    }

    private fun launchNoIssueConfirmation(scope: CoroutineScope, visitFlowId: String, session: AppSession, onUploaded: () -> Unit, busy: (Boolean) -> Unit, currentState: () -> HopuChairsideStateDTO?, updateState: (HopuChairsideStateDTO) -> Unit, setErrorMessage: (String?) -> Unit) {
        scope.launch {
            busy(true)

            try {

                val confirmed: HopuChairsideStateDTO = run {
                    // Reuse the current record, or open a new photo session when there is none.
                    val current: HopuChairsideStateDTO? = currentState()
                    var target: String? = current?.recordId
                    // A blank id is treated as no id, so a new photo session is created.
                    if (target?.isBlank() == true)
                        target = null
                    if (target == null)
                        // A random UUID makes the client id different on every attempt.
                        target = session.api.createChairsidePhotoSession(visitFlowId, "android-noissue-${UUID.randomUUID()}").recordId
                    session.api.confirmChairsideNoIssue(target)
                }
                // These three steps run only after the confirmation call returns normally.
                updateState(confirmed)
                setErrorMessage(null)
                onUploaded()

            } catch (e: CancellationException) {
                // Cancellation is rethrown so it ends the coroutine instead of being shown as an
                // error.
                throw e
            } catch (e: Throwable) {
                setErrorMessage(friendlyMessage(e))
            } finally {
                // Runs after success, failure and cancellation, so busy never stays true once the
                // coroutine ends.
                busy(false)
            }
        }
    }
}
