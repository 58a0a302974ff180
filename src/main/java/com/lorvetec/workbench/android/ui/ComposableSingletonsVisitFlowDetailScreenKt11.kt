/*
 * Keeps one shared composable label that shows escaped text, centered and semibold in hopuPrimary.
 * The explicit color and weight override whatever hopuFontCaption sets. Padding is 9.dp above and
 * below with none at the sides, which adds 18.dp of height in total. @JvmField exposes the label
 * as a static field.
 */
@file:Suppress(
    "UNUSED_PARAMETER",
    "CyclomaticComplexMethod",
    "LongMethod",
    "LongParameterList",
)

package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsVisitFlowDetailScreenKt11 {
    @JvmField
    val expandConversationLabel: @Composable () -> Unit = {
        Text(
            text = "\u5c55\u5f00\u66f4\u591a\u5bf9\u8bdd",
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 9.dp),
            color = hopuPrimary,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            style = hopuFontCaption,
            )
    }
}
