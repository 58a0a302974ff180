/*
 * A no-argument callback that runs patientFamilySheetSave for the patient without choosing a
 * target or relation. It shares its scope, saving flag, error text and callbacks with
 * PatientFamilyRelationSave.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuApiClient
import kotlinx.coroutines.CoroutineScope

private class PatientFamilySaveWithoutRelation(
    private val scope: CoroutineScope,
    private val isSaving: MutableState<Boolean>,
    private val errorText: MutableState<String>,
    private val client: HopuApiClient,
    private val patientId: String,
    private val onUpdated: () -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() = patientFamilySheetSave(
        scope = scope,
        isSaving = isSaving,
        errorText = errorText,
        client = client,
        patientId = patientId,
        onUpdated = onUpdated,
        onDismiss = onDismiss,
        targetId = "",
        relationSet = null
    )
}
