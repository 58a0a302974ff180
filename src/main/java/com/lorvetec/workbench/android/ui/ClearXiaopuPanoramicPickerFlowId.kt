/*
 * Callback that clears the Xiaopu panoramic picker flow id by setting its shared state to null.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class ClearXiaopuPanoramicPickerFlowId(
    private val xiaopuPanoramicPickerFlowIdDelegate: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        xiaopuPanoramicPickerFlowIdDelegate.value = null
    }

}
