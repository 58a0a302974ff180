/*
 * A suspending wrapper that passes the photo file straight to prepareOralAssessmentPhoto and
 * returns its result.
 */
package com.lorvetec.workbench.android.ui

import java.io.File

internal suspend fun prepareAssessmentPhotoForUpload(file: File): PreparedOralAssessmentPhoto? {
    return prepareOralAssessmentPhoto(file)
}
