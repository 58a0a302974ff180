/*
 * Zero-argument callback binding one record, so each invocation passes that same record to the
 * retry handler.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuFullMouthRecordDTO

internal class RetryAnalysisAction(
    private val onRetryAnalysis: (HopuFullMouthRecordDTO) -> Unit,
    private val record: HopuFullMouthRecordDTO
) : () -> Unit {

    override fun invoke() {
        onRetryAnalysis(record)
    }

}
