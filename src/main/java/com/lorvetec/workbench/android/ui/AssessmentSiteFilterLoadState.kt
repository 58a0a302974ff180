/*
 * Lists the load states of the assessment site filter.
 */
package com.lorvetec.workbench.android.ui

enum class AssessmentSiteFilterLoadState {
    Loading,
    Failed,
    Empty,
    Content,
}
