/*
 * Click callback bound to one issue option that reports only that option's code through onSelect.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuChairsideIssueOptionDTO

internal class ChairsideIssueOptionSelect(private val onSelect: (String) -> Unit, private val option: HopuChairsideIssueOptionDTO) : () -> Unit {
    override fun invoke() {
        onSelect(option.code)
    }
}
