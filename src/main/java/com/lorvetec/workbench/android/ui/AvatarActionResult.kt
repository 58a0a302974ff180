/*
 * Carries a success flag and an optional error message that defaults to null.
 */
package com.lorvetec.workbench.android.ui

data class AvatarActionResult(
    val success: Boolean,
    val errorMessage: String? = null,
)
