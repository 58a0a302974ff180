package com.lorvetec.workbench.android.ui

/** 牙位选择板布局：stage + 列数 + 上下颌两组牙号行。 */
data class ToothPickerLayout(val stage: String, val columns: Int, val upper: List<ToothPickerRow>, val lower: List<ToothPickerRow>) {
  /**
   * Upper rows come first; codes keeps this order, each row right then left.
   */
  val rows: List<ToothPickerRow> get() = upper + lower

  /** 所有行（先右后左）中的非空牙位。 */
  val codes: List<String> get() = rows.flatMap { it.right + it.left }.filterNotNull()
}
