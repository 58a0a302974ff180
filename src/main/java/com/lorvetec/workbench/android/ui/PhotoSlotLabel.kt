/*
 * Shows an add-photo label while the slot is empty and a replace-photo label once a photo exists,
 * as a Text inside the caller's row.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lorvetec.workbench.android.api.HopuOralAssessmentPhotoDTO

@Composable
internal fun RowScope.PhotoSlotLabel(photo: HopuOralAssessmentPhotoDTO?) {
    Text(if (photo == null) "添加照片" else "替换照片")
}
