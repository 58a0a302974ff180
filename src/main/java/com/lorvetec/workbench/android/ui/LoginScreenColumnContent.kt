/*
 * Renders the body of the login card, either as a list of tenant choices or as a phone sign-in
 * form using a password or an SMS code. The caller owns every piece of form state and passes it in
 * as mutable state holders, which this function reads once per composition and writes from its
 * callbacks. Suspending session calls run in the caller's coroutine scope, so a send-code
 * countdown or a submit continues across recompositions. The send-code result decides whether
 * new-password fields appear, and a successful submit clears the typed fields.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.lorvetec.workbench.android.R
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reading each holder's value below makes this composable recompose when that holder changes. The
 * click lambdas capture the values read in the composition that built them, not the holders'
 * current values, except where they read a holder directly.
 */
@Composable
internal fun ColumnScope.LoginScreenColumnContent(
    session: AppSession,
    loginDisabled: Boolean,
    scope: CoroutineScope,
    useCodeState: MutableState<Boolean>,
    phoneState: MutableState<String>,
    codeState: MutableState<String>,
    isSendingCodeState: MutableState<Boolean>,
    codeCountdownState: MutableIntState,
    requiresPasswordSetupState: MutableState<Boolean>,
    passwordSetupState: MutableState<String>,
    passwordConfirmState: MutableState<String>,
    passwordState: MutableState<String>,
) {
    // Snapshot of the form state for this pass. The send and submit lambdas use these captured
    // values, such as phone and passwordSetup, as they stood when this composition ran.
    val useCode = useCodeState.value
    val phone = phoneState.value
    val code = codeState.value
    val isSendingCode = isSendingCodeState.value
    val codeCountdown = codeCountdownState.intValue
    val requiresPasswordSetup = requiresPasswordSetupState.value
    val passwordSetup = passwordSetupState.value
    val passwordConfirm = passwordConfirmState.value
    val password = passwordState.value

    LoginCardHeader(showTenantText = session.tenantChoices.isNotEmpty())

    // When the session has tenant choices, the form is replaced entirely by the tenant picker. No
    // phone or password fields are shown until those choices are empty again.
    if (session.tenantChoices.isNotEmpty()) {
        session.errorMessage?.let { message ->
            Text(
                text = message,
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("login.tenant.error"),
            )
        }
        // Selection is turned off while the session is busy, and each pick runs selectLoginTenant
        // in the caller's scope.
        TenantChoiceList(
            tenants = session.tenantChoices,
            enabled = !session.isBusy,
            onSelect = { tenant ->
                scope.launch {
                    session.selectLoginTenant(tenant)
                }
            },
        )
    } else {
        // Switching mode only flips useCodeState. The phone, code and password holders keep their
        // contents, so switching back shows what was typed before.
        LoginModeSelector(
            useCode = useCode,
            onPasswordMode = { useCodeState.value = false },
            onCodeMode = { useCodeState.value = true },
        )

        // The phone field sits outside the mode branch, so both sign-in modes share it.
        LoginInputField(
            label = "手机号",
            value = phone,
            onValueChange = { phoneState.value = it },
            placeholder = "请输入手机号",
            keyboardType = KeyboardType.Phone,
            testTag = "login.field.请输入手机号",
        )

        if (useCode) {
            Column(
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Text(
                    text = "验证码",
                    color = hopuWarmGray,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the code field all the row width left beside the fixed 92
                    // by 52 dp send button.
                    LoginFieldSurface(
                        value = code,
                        onValueChange = { codeState.value = it },
                        placeholder = "请输入验证码",
                        iconRes = R.drawable.login_sf_message,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        testTag = "login.field.请输入验证码",
                        modifier = Modifier.weight(1f),
                    )
                    // The button is enabled only when no send is running and the countdown is at
                    // 0, so a second tap cannot start an overlapping countdown loop.
                    Surface(
                        onClick = {
                            // Set before the request, so the button is disabled while it runs.
                            isSendingCodeState.value = true
                            scope.launch {
                                // A null result leaves the countdown at 0. Any non-null message
                                // starts it at 60, even text that is not the exact success string
                                // checked next.
                                val message = session.sendLoginCode(phone)
                                if (message != null) codeCountdownState.intValue = 60
                                // The new-password fields are shown only when the message equals
                                // this exact text. Any other message, or null, hides them again.
                                requiresPasswordSetupState.value = message == "短信验证码已发送"
                                isSendingCodeState.value = false
                                // A sent code starts the 60 one-second steps; after a failed send
                                // the loop exits at once and the button re-enables.
                                while (codeCountdownState.intValue > 0) {
                                    // The loop reads the holder on each pass. Starting from 60, it
                                    // reaches 0 after about 60 seconds, and the button re-enables
                                    // on the recomposition that follows.
                                    delay(1000L)
                                    codeCountdownState.intValue = codeCountdownState.intValue - 1
                                }
                            }
                        },
                        enabled = !isSendingCode && codeCountdown == 0,
                        modifier = Modifier
                            .size(width = 92.dp, height = 52.dp)
                            .testTag("login.sendCode.button"),
                        shape = RoundedCornerShape(14.dp),
                        color = hopuPrimary.copy(alpha = 0.1f),
                    ) {
                        Text(
                            text = when {
                                // The sending label takes precedence over the seconds label.
                                // isSendingCode is true only while the send request runs.
                                isSendingCode -> "发送中"
                                // For example, a countdown of 42 shows "42秒" until the next tick
                                // lowers it to 41.
                                codeCountdown > 0 -> "${codeCountdown}秒"
                                else -> "发送验证码"
                            },
                            color = hopuPrimary,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
            // The new-password pair appears only in code mode, after a send whose message matched
            // the success text.
            if (requiresPasswordSetup) {
                LoginInputField(
                    label = "新密码",
                    value = passwordSetup,
                    onValueChange = { passwordSetupState.value = it },
                    placeholder = "至少8位，包含数字和字母",
                    isPassword = true,
                    keyboardType = KeyboardType.Password,
                    testTag = "login.field.至少8位，包含数字和字母",
                )
                LoginInputField(
                    label = "确认新密码",
                    value = passwordConfirm,
                    onValueChange = { passwordConfirmState.value = it },
                    placeholder = "请再次输入新密码",
                    isPassword = true,
                    keyboardType = KeyboardType.Password,
                    testTag = "login.field.请再次输入新密码",
                )
            }
        } else {
            // In password mode, this field replaces the code row and the new-password pair.
            LoginInputField(
                label = "密码",
                value = password,
                onValueChange = { passwordState.value = it },
                placeholder = "请输入密码",
                isPassword = true,
                keyboardType = KeyboardType.Password,
                testTag = "login.field.请输入密码",
            )
        }

        // Shown below the fields in both modes. In the tenant branch, the same message appears
        // above the list instead.
        session.errorMessage?.let { message ->
            LoginErrorMessage(message = message)
        }

        // Whether the button is enabled is decided by the caller through loginDisabled. The busy
        // flag only drives the loading look.
        LoginSubmitButton(
            enabled = !loginDisabled,
            loading = session.isBusy,
            onClick = {
                scope.launch {
                    // This is true only when login or loginWithCode went through, so a refused
                    // sign-in keeps the fields below for a retry.
                    val submitSucceeded = if (useCode) {
                        // The checks run in order, and only the first failure is reported. For
                        // example, "abcdefgh" with a matching confirmation passes the length and
                        // match checks but fails the letter-and-digit check. "abc12345" passes all
                        // three and goes on to loginWithCode.
                        if (requiresPasswordSetup) {
                            var submitResult = true
                            if (passwordSetup.length < 8) {
                                submitResult = false
                                session.reportError("请设置至少 8 位的新密码")
                            } else if (passwordSetup != passwordConfirm) {
                                submitResult = false
                                session.reportError("两次输入的密码不一致")
                            } else if (!(passwordSetup.lowercase().any { it.isLetter() } && passwordSetup.any { it.isDigit() })) {
                                submitResult = false
                                session.reportError("密码需要同时包含数字和字母，且不能使用简单弱密码")
                            }
                            if (submitResult) {
                                val signedIn = session.loginWithCode(
                                    phone = phone,
                                    code = code,
                                    password = passwordSetup,
                                )
                                // Setup fields and the setup flag are cleared only after a submit
                                // that passed validation and signed in. On failure they are kept so
                                // the user can correct them.
                                if (signedIn) {
                                    requiresPasswordSetupState.value = false
                                    passwordSetupState.value = ""
                                    passwordConfirmState.value = ""
                                }
                                signedIn
                            } else {
                                false
                            }
                        } else {
                            // Without a pending password setup, the code login sends only the
                            // phone and the code.
                            session.loginWithCode(
                                phone = phone,
                                code = code,
                            )
                        }
                    } else {
                        // Password mode signs in with the phone and the password field. The code
                        // and setup holders are not touched.
                        session.login(
                            phone = phone,
                            password = password,
                        )
                    }

                    // On a failed validation or sign-in the phone, code and password stay as typed,
                    // and only the reported error changes.
                    if (submitSucceeded) {
                        // These three holders are cleared only after the chosen login call reports
                        // success. The setup holders were already reset inside the setup branch.
                        phoneState.value = ""
                        codeState.value = ""
                        passwordState.value = ""
                    }
                }
            },
        )
    }
}
