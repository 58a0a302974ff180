/*
 * Requests a login code through the session; a non-null response sets the countdown to 60, and a
 * null one moves the session error, or a fallback message, into localError.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.session.AppSession

internal suspend fun sendLoginCode(
    session: AppSession,
    phone: String,
    codeCountdown: MutableIntState,
    localError: MutableState<String?>,
    isSendingCode: MutableState<Boolean>
) {
    try {
        val response = session.requestLoginCode(phone)
        if (response != null) {
            codeCountdown.intValue = 60
        } else {
            localError.value = session.errorMessage ?: "验证码发送失败"
            session.clearError()
        }
    } finally {
        // Runs even if the request throws, so the sending flag is always released.
        isSendingCode.value = false
    }
}
