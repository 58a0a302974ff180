/*
 * Wraps a fixed string as composable content that draws it as padded semibold text.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MessageText(
    private val message: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = message,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 18.sp,
        )
    }
}
