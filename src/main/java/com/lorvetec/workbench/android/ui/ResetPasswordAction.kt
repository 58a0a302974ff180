/*
 * Click handler for the password reset. It checks locally that both password fields match, then
 * marks the form as submitting, clears any earlier error and launches resetPasswordAndFinish in
 * the given scope, which releases submitting only on failure.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ResetPasswordAction(
    private val scope: CoroutineScope,
    private val newPassword: MutableState<String>,
    private val confirm: MutableState<String>,
    private val localError: MutableState<String?>,
    private val submitting: MutableState<Boolean>,
    private val onSuccess: () -> Unit,
    private val session: AppSession,
    private val phone: String,
    private val code: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // A mismatch returns here without setting submitting or starting any request.
        if (newPassword.value != confirm.value) {
            localError.value = "两次输入的新密码不一致"
            return
        }
        submitting.value = true
        localError.value = null
        scope.launch {
            resetPasswordAndFinish(onSuccess, session, phone, code, newPassword, confirm, localError, submitting)
        }
    }
}
