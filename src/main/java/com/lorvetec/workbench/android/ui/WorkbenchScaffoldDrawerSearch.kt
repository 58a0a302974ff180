/*
 * Stores each drawer search text it receives into drawerSearch, serving as a plain (String) ->
 * Unit callback.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class WorkbenchScaffoldDrawerSearch(
    private val drawerSearch: MutableState<String>,
) : Function1<String, Unit> {
        override fun invoke(text: String) {
            drawerSearch.value = text
        }
}
