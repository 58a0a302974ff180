/*
 * Pairs a detail file with its thumbnail file; delete() removes both.
 */
package com.lorvetec.workbench.android.ui

import java.io.File

data class PreparedOralAssessmentPhoto(
    val detail: File,
    val thumbnail: File,
) {
    fun delete() {
        detail.delete()
        thumbnail.delete()
    }
}
