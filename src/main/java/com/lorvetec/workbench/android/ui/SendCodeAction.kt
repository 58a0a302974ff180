/*
 * Click handler that requests a verification code for a fixed phone number, flagging the send as
 * in progress and clearing old errors before launching sendLoginCode in the given scope.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SendCodeAction(
    private val phone: String,
    private val scope: CoroutineScope,
    private val isSendingCode: MutableState<Boolean>,
    private val codeCountdown: MutableIntState,
    private val localError: MutableState<String?>,
    private val session: AppSession
) : () -> Unit {
    override fun invoke() {
        // Does nothing while a send is running, while the countdown is not zero, or when the phone
        // is blank.
        if (isSendingCode.value || codeCountdown.intValue != 0 || phone.isBlank()) return
        isSendingCode.value = true
        localError.value = null
        scope.launch {
            sendLoginCode(session, phone, codeCountdown, localError, isSendingCode)
        }
    }
}
