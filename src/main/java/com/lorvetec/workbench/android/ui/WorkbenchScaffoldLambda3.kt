/*
 * Builds the content of a “新建” (New) button: a 16 dp add icon, a 4 dp spacer and text in the
 * labelMedium style from MaterialTheme typography.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon's content description is null, so the “新建” text is the only label given here, and the
 * RowScope receiver requires a Row-scoped caller.
 */
internal val newButtonContent: @Composable() (RowScope.() -> Unit) = {
                HopuIcon(
                    IosSymbols.Add,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
                Spacer(Modifier.width(4.dp))
                Text("新建", style = MaterialTheme.typography.labelMedium)
            }
