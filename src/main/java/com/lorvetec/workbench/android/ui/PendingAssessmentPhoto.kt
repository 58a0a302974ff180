/*
 * Pairs an assessment photo file with its angle label.
 */
package com.lorvetec.workbench.android.ui

import java.io.File

internal data class PendingAssessmentPhoto(val angle: String, val file: File)
