/*
 * Renders the suggested default value for one checkup target key.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.lorvetec.workbench.android.api.HopuBusinessCheckupTargetsDTO

@Composable
internal fun CheckupDefaultText(current: HopuBusinessCheckupTargetsDTO, key: String) {
    // A key with no default shows only the prefix and a space.
    Text("建议 ${current.defaults[key]?.let(::formatDefault).orEmpty()}")
}
