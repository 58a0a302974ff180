/*
 * Lays out the staff dialog's form blocks in order inside a column: name, role, account,
 * wecomUserId and active status. Each block reads from and writes to a MutableState owned by the
 * caller. When wecomOnly is true, the role picker is not editable, the status switch is disabled,
 * and the name and account blocks drop their bottom spacing. The change handlers are remembered
 * per state object, so recomposition reuses them.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.StaffDialogFieldsContent(
    wecomOnly: Boolean,
    roleState: MutableState<String>,
    activeState: MutableState<Boolean>,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    validationMessageState: MutableState<String?>,
    wecomUserIdState: MutableState<String>
) {
    StaffFormFieldBlock(
        title = "姓名",
        systemImage = IosSymbols.PersonTextRectangleFill,
        helper = "填写员工真实姓名，会用于患者跟进、录音归属和负责人展示。",
        includeBottomSpacing = !wecomOnly
    ) {
        StaffNameField(wecomOnly = wecomOnly, nameState = nameState)
    }
    // The role shown is read from roleState on every recomposition. RoleChangeHandler is rebuilt
    // only when a different roleState object is passed in.
    StaffRoleBlock(
        role = roleState.readRole(),
        editable = !wecomOnly,
        onRoleChange = remember(roleState) { RoleChangeHandler(roleState) }
    )
    StaffFormFieldBlock(
        title = "账号",
        systemImage = IosSymbols.PersonCropCircleFill,
        helper = "建议使用手机号，员工后续使用该账号登录 APP 和 Web。",
        includeBottomSpacing = !wecomOnly
    ) {
        StaffPhoneField(
            wecomOnly = wecomOnly,
            phoneState = phoneState,
            validationMessageState = validationMessageState
        )
    }
    // This block passes no includeBottomSpacing argument, so it keeps StaffFormFieldBlock's
    // default whatever the value of wecomOnly.
    StaffFormFieldBlock(
        title = "企微ID",
        systemImage = IosSymbols.AlternateEmail,
        helper = "填写企业微信成员 UserID，生成客户联系二维码时会优先使用该员工。"
    ) {
        StaffWecomUserIdField(wecomUserIdState = wecomUserIdState)
    }
    // The switch reflects activeState. It stays disabled in wecomOnly mode, so only the
    // wecomUserId field remains editable there.
    StaffStatusBlock(
        isActive = activeState.readActive(),
        enabled = !wecomOnly,
        onActiveChange = remember(activeState) { StaffActiveChange(activeState) }
    )
}
