/*
 * Composable content for the staff form's required name field, bound both ways to the name state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class StaffNameFieldContent(
    private val wecomOnly: Boolean,
    private val name: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Typing writes straight into name.value. When wecomOnly is true the field is disabled, so
        // the name can't be edited by hand.
        StaffFormTextField(
            value = name.value,
            onValueChange = { name.value = it },
            label = "必填：请输入员工姓名",
            modifier = Modifier.testTag("staffForm.name.field"),
            enabled = !wecomOnly
        )
    }
}
