package com.lorvetec.workbench.android.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Modifier 内联绘制的虚线圆角边框。 */
internal val FollowupCardDashedBorder: DrawScope.() -> Unit = {
  val dash = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()))
  drawRoundRect(
    color = hopuWarmGray.copy(alpha = 0.7f),
    style = Stroke(width = 1.dp.toPx(), pathEffect = dash),
    cornerRadius = CornerRadius(11.dp.toPx()),
  )
}
