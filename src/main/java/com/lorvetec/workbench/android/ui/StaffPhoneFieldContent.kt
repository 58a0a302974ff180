/*
 * Composable content for the staff form's required phone field. It is bound to the phone state and
 * asks for a numeric keyboard. Each edit also clears validationMessage, so an old error disappears
 * as soon as the user types.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType

internal class StaffPhoneFieldContent(
    private val wecomOnly: Boolean,
    private val phone: MutableState<String>,
    private val validationMessage: MutableState<String?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // KeyboardType.Number only picks the keyboard and doesn't filter the text. wecomOnly
        // disables editing, as in the name field.
        StaffFormTextField(
            value = phone.value,
            onValueChange = {
                phone.value = it
                validationMessage.value = null
            },
            label = "必填：请输入手机号",
            modifier = Modifier.testTag("staffForm.phone.field"),
            enabled = !wecomOnly,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
    }
}
