package com.lorvetec.workbench.android.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ChatScreenFilterCollector(
    private val collector: FlowCollector<Triple<Int, Boolean, Boolean>>,
) : FlowCollector<Triple<Int, Boolean, Boolean>> {
    /**
     * Values that fail the check are dropped, not held back. Any later change to one of the three
     * fields is checked again.
     */
    override suspend fun emit(value: Triple<Int, Boolean, Boolean>) {
        val (firstVisibleIndex, hasMoreOlder, isLoadingOlder) = value
        // Pass on only when scrolled to the top, more history exists and no load is running.
        if (firstVisibleIndex == 0 && hasMoreOlder && !isLoadingOlder) {
            collector.emit(value)
        }
    }
}
