/*
 * Maps a preview item to its patient info group key; a null key becomes an empty string.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuExternalSyncPreviewItemDTO

internal object ExternalSyncPatientInfoGroupKey : (HopuExternalSyncPreviewItemDTO) -> String {
    override fun invoke(item: HopuExternalSyncPreviewItemDTO): String = item.patientInfoGroupKey.orEmpty()
}
