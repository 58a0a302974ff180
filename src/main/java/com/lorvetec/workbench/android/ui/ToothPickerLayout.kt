/*
 * Holds picker rows for both arches, and codes flattens them while dropping null positions.
 */
package com.lorvetec.workbench.android.ui

/** 牙位选择板布局：stage + 列数 + 上下颌两组牙号行。 */
data class ToothPickerLayout(val kind: String, val eruptedPerArch: Int, val rows: List<ToothPickerRow>, val bottomRows: List<ToothPickerRow>) {
  /**
   * Upper rows come before the bottom rows.
   */
  val allRows: List<ToothPickerRow> get() = rows + bottomRows

  /** 所有行（先右后左）中的非空牙位。 */
  val codes: List<String> get() = allRows.flatMap { it.right + it.left }.filterNotNull()
}
