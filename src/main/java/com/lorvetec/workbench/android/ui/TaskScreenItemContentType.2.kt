package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuTaskDTO

class TaskScreenItemContentType(
    private val items: List<HopuTaskDTO>,
) : (Int) -> Any? {
    // Items share no content type; the list is still indexed as for the item lookup.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here instead of returning null.
        items[index]
        return null
    }
}
