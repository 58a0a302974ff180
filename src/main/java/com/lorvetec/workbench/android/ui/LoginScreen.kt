package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuClinicMembership
import com.lorvetec.workbench.android.session.AppSession

@Composable
fun LoginScreen(session: AppSession) {
    val scope = rememberCoroutineScope()
    val useCode = remember { mutableStateOf(false) }
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val isSendingCode = remember { mutableStateOf(false) }
    val codeCountdown = remember { mutableIntStateOf(0) }
    val requiresPasswordSetup = remember { mutableStateOf(false) }
    val passwordSetup = remember { mutableStateOf("") }
    val passwordConfirm = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Empty fields keep the submit button disabled, as does a request in flight.
    val loginDisabled = session.isBusy || phone.value.isBlank() ||
        (if (useCode.value) code.value.isBlank() else password.value.isBlank())
    Box(Modifier.fillMaxSize().background(hopuBackground), contentAlignment = Alignment.Center) {
        Surface(
            modifier = Modifier.padding(20.dp).widthIn(max = 420.dp).fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = hopuCard,
            shadowElevation = 6.dp,
        ) {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                LoginScreenColumnContent(
                    session, loginDisabled, scope, useCode, phone, code, isSendingCode, codeCountdown,
                    requiresPasswordSetup, passwordSetup, passwordConfirm, password,
                )
            }
        }
    }
}

@Composable
internal fun LoginCardHeader(showTenantText: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("小普工作台", style = hopuFontTitle2, color = hopuInk)
        Text(if (showTenantText) "请选择要进入的诊所" else "登录后进入诊所工作台", style = hopuFontFootnote, color = hopuWarmGray)
    }
}

@Composable
internal fun TenantChoiceList(
    tenants: List<HopuClinicMembership>,
    enabled: Boolean,
    onSelect: (HopuClinicMembership) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        tenants.forEach { tenant ->
            Surface(
                onClick = { onSelect(tenant) },
                enabled = enabled,
                shape = RoundedCornerShape(14.dp),
                color = hopuWarmGrayLight,
                modifier = Modifier.fillMaxWidth().testTag("login.tenant.${tenant.tenantId}"),
            ) {
                Column(Modifier.padding(14.dp)) {
                    Text(tenant.tenantName, style = hopuFontHeadline, color = hopuInk)
                    Text("${tenant.name} · ${tenant.role}", style = hopuFontFootnote, color = hopuWarmGray)
                }
            }
        }
    }
}

@Composable
internal fun LoginModeSelector(useCode: Boolean, onPasswordMode: () -> Unit, onCodeMode: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(hopuWarmGrayLight, RoundedCornerShape(12.dp)).padding(3.dp),
    ) {
        listOf("密码登录" to !useCode, "验证码登录" to useCode).forEachIndexed { index, (label, selected) ->
            Box(
                Modifier.weight(1f).height(36.dp)
                    .background(if (selected) hopuCard else Color.Transparent, RoundedCornerShape(10.dp))
                    .clickable { if (index == 0) onPasswordMode() else onCodeMode() },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    style = hopuFontSubheadline,
                    color = if (selected) hopuPrimary else hopuWarmGray,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

@Composable
internal fun LoginInputField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    testTag: String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text(
            label,
            color = hopuWarmGray,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
        LoginFieldSurface(
            value = value,
            onValueChange = onValueChange,
            placeholder = placeholder,
            iconRes = if (isPassword) IosSymbols.Lock else IosSymbols.Smartphone,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            testTag = testTag,
            isPassword = isPassword,
        )
    }
}

@Composable
internal fun LoginFieldSurface(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    iconRes: Int,
    keyboardOptions: KeyboardOptions,
    testTag: String,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
) {
    Row(
        modifier = modifier.fillMaxWidth().height(52.dp)
            .background(hopuFieldBackground, RoundedCornerShape(14.dp))
            .border(1.dp, hopuBorderSubtle, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        HopuIcon(iconRes, contentDescription = null, modifier = Modifier.size(18.dp), tint = hopuWarmGray)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = hopuFontBody.copy(color = hopuInk),
            keyboardOptions = keyboardOptions,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            modifier = Modifier.weight(1f).testTag(testTag),
            decorationBox = { inner ->
                if (value.isEmpty()) Text(placeholder, style = hopuFontBody, color = hopuWarmGray.copy(alpha = 0.7f))
                inner()
            },
        )
    }
}

@Composable
internal fun LoginErrorMessage(message: String) {
    Text(
        text = message,
        color = hopuDanger,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.testTag("login.error"),
    )
}

@Composable
internal fun LoginSubmitButton(enabled: Boolean, loading: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(52.dp).testTag("login.submit"),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = hopuPrimary,
            disabledContainerColor = hopuPrimary.copy(alpha = 0.35f),
        ),
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        else Text("登录", style = hopuFontHeadline, color = Color.White)
    }
}
