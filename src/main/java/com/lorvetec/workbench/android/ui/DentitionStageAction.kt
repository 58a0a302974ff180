/*
 * Wraps a dentition stage value as an action that reports an empty value as null.
 */
package com.lorvetec.workbench.android.ui

internal class DentitionStageAction(private val onDentitionStageChange: (String?) -> Unit, private val value: String) {
    operator fun invoke() = onDentitionStageChange(value.ifEmpty { null })
}
