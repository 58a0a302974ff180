/*
 * Runs the reset request started by ResetPasswordAction and settles the shared form state; on
 * success only onSuccess runs and submitting stays true.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.session.AppSession

internal suspend fun resetPasswordAndFinish(
    onSuccess: () -> Unit,
    session: AppSession,
    phone: String,
    code: MutableState<String>,
    newPassword: MutableState<String>,
    confirm: MutableState<String>,
    localError: MutableState<String?>,
    submitting: MutableState<Boolean>
) {
    // A thrown exception is treated the same as a false result.
    val success = runCatching {
        session.resetPassword(phone, code.value, newPassword.value, confirm.value)
    }.getOrDefault(false)
    if (success) {
        onSuccess()
    } else {
        // Falls back to a fixed message when the session holds no error text.
        localError.value = session.errorMessage ?: "密码重置失败"
        session.clearError()
        submitting.value = false
    }
}
