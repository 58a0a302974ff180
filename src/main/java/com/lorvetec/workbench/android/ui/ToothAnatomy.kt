package com.lorvetec.workbench.android.ui

/**
 * 牙齿解剖轮廓参数（牙冠尖数 + 牙根形状 + 宽高比例），供绘制层使用。
 */
data class ToothAnatomy(
  val cusps: Int,        // 尖数
  val roots: Int,        // 根数
  val rootWidth: Float,  // 根宽
  val widthScale: Float, // 宽度比例
  val heightScale: Float = 1f, // 高度比例
)
