/*
 * Row content showing the unstyled label “关闭” (Close), for a Row-scoped slot such as a button.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val closeLabel: @Composable() (RowScope.() -> Unit) = {
            Text("关闭")
        }
