/*
 * Holds the four quadrant cell lists of a chart and derives flat views from them. Each getter
 * rebuilds the joined list on every access, and the flags check drawn tooth codes against the
 * recorded and treatedOnly sets.
 */
package com.lorvetec.workbench.android.ui

/** 全口解剖图布局：四象限，上颌 = 右上 + 左上，下颌 = 右下 + 左下。 */
data class ToothChartLayout(
  val upperRight: List<ToothChartCell>, // 右上
  val upperLeft: List<ToothChartCell>,  // 左上
  val lowerRight: List<ToothChartCell>, // 右下
  val lowerLeft: List<ToothChartCell>,  // 左下
  val recorded: Set<String> = emptySet(), // 录入方案涉及的牙位
  val treatedOnly: Set<String> = emptySet(), // 仅治疗侧涉及的牙位
) {
  /**
   * The quadrant order is fixed, so drawnTeeth and slotPositions list their codes in this same
   * order.
   */
  val cells: List<ToothChartCell> get() = upperRight + upperLeft + lowerRight + lowerLeft
  val drawnTeeth: List<String> get() = cells.filterIsInstance<ToothChartCell.Tooth>().map { it.code } // 实画的全部牙位
  val slotPositions: List<String> get() = cells.filterIsInstance<ToothChartCell.Slot>().map { it.position } // 缺失槽牙位
  val hasSlots: Boolean get() = cells.any { it is ToothChartCell.Slot }
  /**
   * Reads upperRight alone, so the sizes of the other quadrants do not change it.
   */
  val columns: Int get() = upperRight.size // 上排右侧槽位数 = 列数

  /** 实画的牙里是否有不在录入方案中的牙。 */
  val hasPlainTooth: Boolean get() = drawnTeeth.any { it !in recorded }

  /** 实画的牙里是否有仅治疗侧涉及的牙。 */
  val hasTreatedTooth: Boolean get() = drawnTeeth.any { it in treatedOnly }

  /** 图上是否有乳牙。 */
  val hasDeciduousTooth: Boolean get() = drawnTeeth.any { FullMouthDentition.isDeciduous(it) }
}
