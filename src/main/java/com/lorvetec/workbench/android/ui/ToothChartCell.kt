package com.lorvetec.workbench.android.ui

/** 一行内的渲染单元：实牙 / 缺失占位格 / 留白。 */
sealed interface ToothChartCell {
  /**
   * Only Tooth cells count in drawnTeeth; Slot cells feed slotPositions.
   */
  data class Tooth(val code: String) : ToothChartCell   // 实牙（绘制其形）
  data class Slot(val position: String) : ToothChartCell // 缺失占位格
  data object Blank : ToothChartCell                     // 留白
}
