package com.lorvetec.workbench.android.ui

/** One label/value line of a Xiaopu card block or entry. */
data class XiaopuCardRow(val label: String, val value: String)
