package com.lorvetec.workbench.android.ui

/** Shared button labels. */
object HopuStrings {
    const val done = "完成"
}
