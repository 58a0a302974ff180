/*
 * Sets the gender field to the male value sent in the payload.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class SetGenderMale(private val gender: MutableState<String>) : () -> Unit {
    override fun invoke() {
        gender.value = "男"
    }
}
