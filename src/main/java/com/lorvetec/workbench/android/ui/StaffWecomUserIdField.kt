/*
 * Optional text field for the staff member's wecom UserID, bound to wecomUserIdState through
 * readWecomUserId and StaffWecomUserIdChange. The handler is remembered per state object, and the
 * test tag lets UI tests find the field.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
internal fun StaffWecomUserIdField(wecomUserIdState: MutableState<String>) {
    StaffFormTextField(
        value = wecomUserIdState.readWecomUserId(),
        onValueChange = remember(wecomUserIdState) { StaffWecomUserIdChange(wecomUserIdState) },
        placeholder = "选填：请输入企业微信成员 UserID",
        modifier = Modifier.testTag("staffForm.wecomUserId.field")
    )
}
