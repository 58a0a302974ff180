package com.lorvetec.workbench.android.ui

/**
 * 待办操作的状态徽标：文案 + 图标资源，可选测试标签。
 */
data class TodoActionStatusBadge(
  val text: String,
  val icon: Int,
  val testTag: String? = null,
)
