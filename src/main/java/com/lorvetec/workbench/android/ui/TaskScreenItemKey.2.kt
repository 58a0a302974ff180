/*
 * Wraps an (index, task) key function as an index-only one, looking the task up in items.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuTaskDTO

class TaskScreenItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<HopuTaskDTO>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
