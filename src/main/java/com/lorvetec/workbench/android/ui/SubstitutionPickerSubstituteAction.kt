/*
 * Writing the shared picker state replaces whatever picker value was set before.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

/** 将当前打开的人员选择器切换为 "substitute"。 */
internal fun openSubstituteStaffPicker(picker: MutableState<String>) {
    picker.value = "substitute"
}
