package com.lorvetec.workbench.android.ui

/** 卡片指标色调。 */
enum class XiaopuCardTone { URGENT, POSITIVE, NEUTRAL }
