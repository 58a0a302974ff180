/*
 * Immutable key, title and why strings, compared by value as a data class.
 */
package com.lorvetec.workbench.android.ui

data class CheckupWindowSpec(
    val key: String,
    val title: String,
    val why: String,
)
