/*
 * Each call writes its fixed photo to shared state, which marks that photo as pending deletion; it
 * deletes nothing itself.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuChairsidePhotoDTO

internal class DeletePhotoAction(
    private val photo: HopuChairsidePhotoDTO,
    private val pendingDeletePhoto: androidx.compose.runtime.MutableState<HopuChairsidePhotoDTO?>,
) : () -> Unit {
    override fun invoke() {
        pendingDeletePhoto.value = photo
    }
}
