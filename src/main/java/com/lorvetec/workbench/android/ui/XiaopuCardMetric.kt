package com.lorvetec.workbench.android.ui

/** 一个指标：标签、预格式化后的数值展示与色调。 */
data class XiaopuCardMetric(val label: String, val value: String, val tone: XiaopuCardTone)
