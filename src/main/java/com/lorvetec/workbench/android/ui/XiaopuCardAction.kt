/*
 * Pairs the display title of a card action with its action string.
 */
package com.lorvetec.workbench.android.ui

data class XiaopuCardAction(
    val title: String,
    val action: String,
)
