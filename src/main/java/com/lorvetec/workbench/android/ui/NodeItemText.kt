/*
 * Renders a node as one footnote line that joins the given title with its owner.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.lorvetec.workbench.android.api.HopuVisitFlowNodeDTO

@Composable
internal fun NodeItemText(
    nodeTitle: String,
    node: HopuVisitFlowNodeDTO,
) {
    // The owner name wins over the owner role; with neither, placeholder text is shown.
    Text("$nodeTitle · ${node.ownerName ?: node.ownerRole ?: "未分配"}", style = hopuFontFootnote)
}
