/*
 * The three load phases; PatientSourceLoadState defaults to Loading.
 */
package com.lorvetec.workbench.android.ui

enum class PatientSourceLoadStatus {
    Loading,
    Ready,
    Failed,
}
