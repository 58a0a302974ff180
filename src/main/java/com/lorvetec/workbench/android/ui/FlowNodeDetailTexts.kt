/*
 * Writes a flow node's detail lines into a FlowRow, all in warm gray caption style: the owner,
 * then the operator for completed nodes only, then the node's time text.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lorvetec.workbench.android.api.HopuVisitFlowNodeDTO

@Composable
internal fun FlowRowScope.FlowNodeDetailTexts(node: HopuVisitFlowNodeDTO, status: String) {
    // The front-desk check-in and checkout-departure node keys name the front desk group as the
    // post instead of a person.
    val ownerText = if (node.nodeKey in listOf("frontdesk_checkin", "checkout_departure")) "负责岗位：前台组" else "负责人：${visitFlowOwnerText(node.ownerName, node.ownerRole)}"
    Text(ownerText, color = hopuWarmGray, style = hopuFontCaption2)
    if (status == "completed") {
        // A null or blank completedByName shows a "no accurate record yet" placeholder.
        Text("操作人：${node.completedByName?.takeIf { it.isNotBlank() } ?: "暂无准确记录"}", color = hopuWarmGray, style = hopuFontCaption2)
    }
    Text(visitFlowNodeTimeTextAndroid(node), color = hopuWarmGray, style = hopuFontCaption2)
}
