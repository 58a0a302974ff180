/*
 * Adapts a Compose string state into a plain String callback; each call stores the value through
 * setPhoneSegments.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal class PhoneSegmentsUpdater(
    private val phoneSegments: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        phoneSegments.setPhoneSegments(value)
    }
}
