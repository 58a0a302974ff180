package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuVisitRecordingFlowDTO

/** 就诊录音 flow 行 LazyColumn items(...) 的 key:复用 flowId */
internal object TaskBoardVisitFlowKey : (Int, HopuVisitRecordingFlowDTO) -> Any {
    /**
     * Index is ignored; flowIds must be unique, as LazyColumn rejects duplicate keys.
     */
    override fun invoke(index: Int, flow: HopuVisitRecordingFlowDTO): Any = flow.flowId
}
