/*
 * Lists the two pairing tabs, each carrying the title string it displays.
 */
package com.lorvetec.workbench.android.ui

internal enum class PairingTab(val title: String) {
    Fixed("固定搭配"),
    Substitution("临时替班")
}
