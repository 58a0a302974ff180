package com.lorvetec.workbench.android.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZoneId

private val PatientFilterTextStyle = TextStyle(
    fontSize = 12.5.sp,
    lineHeight = 16.sp,
)

private val PatientFilterCardSpacing = 14.dp

private val PatientFilterContentSpacing = 12.dp

private val PatientFilterWrappedRowSpacing = 8.dp

private val PatientTimeWindowTextStyle = TextStyle(
    fontSize = 12.5.sp,
    lineHeight = 16.sp,
)

/**
 * Equals the 12.5sp text size only at default font scale, since dp ignores the user's font
 * scaling.
 */
private val PatientTimeWindowIconSize = 12.5.dp

private val PatientTimeWindowBoxIconSize = 16.dp

/**
 * Fixed zone, so list times follow Asia/Shanghai rather than the device's zone setting.
 */
private val patientListBeijingZone: ZoneId = ZoneId.of("Asia/Shanghai")

/**
 * P5 passes no status set, so it takes whatever default PatientStageOption declares for that
 * parameter.
 */
private val patientStageOptions = listOf(
    PatientStageOption("P1", "线索触达", "线索触达", setOf("新线索", "沟通中", "已预约", "初诊建档")),
    PatientStageOption("P2", "到院接诊", "到院接诊", setOf("已到店", "方案沟通")),
    PatientStageOption("P3", "未成交跟进", "未成交跟进", setOf("意向确认")),
    PatientStageOption("P4", "成交排期", "成交排期", setOf("已成交", "成交付款")),
    PatientStageOption("P5", "治疗履约", "治疗履约"),
    PatientStageOption("P6", "结果维护", "结果维护", setOf("复诊跟进")),
    PatientStageOption("P7", "定期召回", "定期召回", setOf("复购转介绍")),
    PatientStageOption("P8", "沉睡唤醒", "沉睡唤醒", setOf("休眠唤醒")),
)

private val patientSourceOptions = listOf("自然流", "长期驻点", "线下活动", "义诊", "内部推荐", "客户转介绍", "美团", "抖音", "小红书", "其他系统")

private val patientIntentOptions = listOf("高", "中", "低")

private val patientStrengthOptions = listOf("高", "中", "低")

private val patientCustomerLevelOptions = listOf("S", "A", "B", "C")
