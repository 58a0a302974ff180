/*
 * Wraps a flow of triples so that a collector receives only the values ChatScreenFilterCollector
 * passes: list at the top, older history available, nothing loading.
 */
package com.lorvetec.workbench.android.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatScreenFilteredFlow(
    private val source: Flow<Triple<Int, Boolean, Boolean>>,
) : Flow<Triple<Int, Boolean, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Triple<Int, Boolean, Boolean>>) {
        source.collect(ChatScreenFilterCollector(collector))
    }
}
