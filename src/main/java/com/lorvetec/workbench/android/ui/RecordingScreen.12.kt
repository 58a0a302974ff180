package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.RecordingScene

/**
 * Each label is a phase code plus patientStageValue and patientSubstatusValue joined by " · ".
 * Change all three together or the shown label drifts from the stored values. There is no else
 * branch, so a new RecordingScene fails to compile until every mapping here handles it.
 */
fun RecordingScene.stageDisplay(): String = when (this) {
    RecordingScene.VoiceCall -> "P1 线索触达 · 语音沟通中"
    RecordingScene.InitialExam -> "P2 到院接诊 · 检查中"
    RecordingScene.Consultation -> "P2 到院接诊 · 面诊中"
    RecordingScene.LostFollowup -> "P3 未成交跟进 · 回访中"
    RecordingScene.Treatment -> "P5 治疗履约 · 治疗中"
    RecordingScene.VisitTreatment -> "P5 治疗履约 · 治疗中"
    RecordingScene.PostOpFollowup -> "P6 结果维护 · 术后回访"
    RecordingScene.VisitConsultation -> "P2 到院接诊 · 方案沟通"
}

/**
 * Several scenes share a stage. InitialExam, Consultation and VisitConsultation all give "到院接诊",
 * so only the substatus tells them apart.
 */
fun RecordingScene.patientStageValue(): String = when (this) {
    RecordingScene.VoiceCall -> "线索触达"
    RecordingScene.InitialExam -> "到院接诊"
    RecordingScene.Consultation -> "到院接诊"
    RecordingScene.LostFollowup -> "未成交跟进"
    RecordingScene.Treatment -> "治疗履约"
    RecordingScene.PostOpFollowup -> "结果维护"
    RecordingScene.VisitConsultation -> "到院接诊"
    RecordingScene.VisitTreatment -> "治疗履约"
}

fun RecordingScene.patientSubstatusValue(): String = when (this) {
    RecordingScene.VoiceCall -> "语音沟通中"
    RecordingScene.InitialExam -> "检查中"
    RecordingScene.Consultation -> "面诊中"
    RecordingScene.LostFollowup -> "回访中"
    RecordingScene.Treatment -> "治疗中"
    RecordingScene.PostOpFollowup -> "术后回访"
    RecordingScene.VisitConsultation -> "方案沟通"
    RecordingScene.VisitTreatment -> "治疗中"
}

fun RecordingScene.templateFields(): List<String> = when (this) {
    RecordingScene.VoiceCall -> listOf("意向项目", "主诉/需求", "预算/价格敏感度", "核心顾虑", "到院意愿", "邀约结果", "下一步动作")
    RecordingScene.InitialExam -> listOf("主诉", "涉及牙位", "检查发现", "初步判断", "风险/疼痛点", "建议进一步检查", "下一步动作")
    RecordingScene.Consultation -> listOf("项目", "真实需求", "推荐方案", "报价/金额", "价格反应", "主要顾虑/异议", "决策人", "成交可能", "下一步承诺")
    RecordingScene.LostFollowup -> listOf("未成交原因", "当前顾虑", "价格/竞品反馈", "需求变化", "二次邀约意愿", "挽回策略", "下一步动作")
    // Both treatment scenes collect the same fields and differ only in their captureFocus text.
    RecordingScene.Treatment, RecordingScene.VisitTreatment -> listOf("诊疗内容", "治疗进度", "医嘱", "不适/风险反馈", "患者配合度", "下一步动作")
    RecordingScene.PostOpFollowup -> listOf("术后恢复情况", "不适/并发症", "医嘱执行", "满意度", "复诊/维护安排", "复购/转介绍机会", "下一步动作")
    RecordingScene.VisitConsultation -> listOf("全口问题讲解", "价格顾虑", "家属决策情况", "成交意向", "方案偏好", "下次跟进时间")
}

fun RecordingScene.captureFocus(): String = when (this) {
    RecordingScene.VoiceCall -> "采集需求、预算顾虑、到院意愿和下一步邀约。"
    RecordingScene.InitialExam -> "采集主诉、检查发现、风险疼痛点和后续检查建议。"
    RecordingScene.Consultation -> "采集方案报价、异议顾虑、决策人和成交可能。"
    RecordingScene.LostFollowup -> "采集未成交原因、当前顾虑、竞品反馈和挽回动作。"
    RecordingScene.Treatment -> "采集治疗进度、医嘱、不适风险和患者配合度。"
    RecordingScene.VisitTreatment -> "采集诊疗中治疗进展、不适反馈、医嘱和患者配合度，不自动推进患者阶段。"
    RecordingScene.PostOpFollowup -> "采集恢复情况、满意度、维护复诊和转介绍机会。"
    RecordingScene.VisitConsultation -> "采集全口问题讲解、价格顾虑、家属决策和下一步沟通安排，不自动推进患者阶段。"
}
