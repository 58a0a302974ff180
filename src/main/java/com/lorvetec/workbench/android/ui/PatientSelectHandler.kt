/*
 * Adapts a patient pick, given as entry id and name, to a two-argument callback that hands
 * onAction the result of withPatient applied to the stored message.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuAssistantMessageDTO

internal class PatientSelectHandler(
    private val onAction: (HopuAssistantMessageDTO) -> Unit,
    private val message: HopuAssistantMessageDTO,
) : (String, String) -> Unit {
    override operator fun invoke(entryId: String, name: String) {
        onAction(withPatient(message, entryId, name))
    }
}
