/*
 * Lays out two equal-width choice buttons for the site type, each storing its label into the type
 * state when tapped and highlighted when the current type equals it.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SiteTypeRow(
    private val typeState: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Unlike the status row, these buttons carry no test tag.
            IosChoiceButton(
                text = "长期驻点",
                selected = siteDialogType(typeState) == "长期驻点",
                modifier = Modifier.weight(1f),
                enabled = true,
                onClick = { setSiteDialogType(typeState, "长期驻点") },
            )
            IosChoiceButton(
                text = "线下活动",
                selected = siteDialogType(typeState) == "线下活动",
                modifier = Modifier.weight(1f),
                enabled = true,
                onClick = { setSiteDialogType(typeState, "线下活动") },
            )
        }
    }
}
