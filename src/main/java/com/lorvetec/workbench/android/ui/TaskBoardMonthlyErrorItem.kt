/*
 * Renders the error row of the monthly list: the current error text with a retry link under it.
 * Tapping retry invokes a RetryClickHandler built on the shared reloadKey. This file only reads
 * the error state and never clears it.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 错误文案与重试按钮
internal class TaskBoardMonthlyErrorItem(
    private val error: MutableState<String?>,
    private val reloadKey: MutableIntState
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null error yields an empty Text rather than dropping it, so the column layout and
            // the retry link below keep their place.
            Text(error.value ?: "", color = hopuWarmGrayDeep, fontSize = 13.sp)
            // With no keys, remember builds the handler on first composition and reuses that
            // instance for every later tap.
            Text(
                "重试",
                color = hopuPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 10.dp).clickable(onClick = remember { RetryClickHandler(reloadKey) })
            )
        }
    }
}
