/*
 * Loads recordings after clearing the detail message. The caller's done callback is wrapped, so
 * each reported message is stored in the detail state before done sees it.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class RecordingsLoadAction(
    private val onLoadRecordings: ((String?) -> Unit) -> Unit,
    private val detailActionMessageState: MutableState<String?>,
) : (((String?) -> Unit)) -> Unit {
    override fun invoke(done: (String?) -> Unit) {
        setDetailActionMessage(detailActionMessageState, null)
        onLoadRecordings(DetailActionMessageAndDone(done, detailActionMessageState))
    }
}
