/*
 * Uses each task's id as its list item key and ignores the index.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuTaskDTO

private object TaskKeySelector : (Int, HopuTaskDTO) -> Any {
    override fun invoke(index: Int, item: HopuTaskDTO): Any =
        item.id
}
