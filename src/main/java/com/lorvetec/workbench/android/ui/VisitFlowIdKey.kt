/*
 * Item key that uses the flow id and ignores the row index.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuVisitFlowDTO

internal object VisitFlowIdKey : (Int, HopuVisitFlowDTO) -> Any {
    override fun invoke(index: Int, flow: HopuVisitFlowDTO): Any = flow.id
}
