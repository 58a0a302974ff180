/*
 * Maps each recording scene to its API string; patientRecordingChoices leaves out the two
 * visit-flow scenes and keeps declaration order.
 */
package com.lorvetec.workbench.android.api

enum class RecordingScene(val apiValue: String) {
    VoiceCall("P1 语音沟通"),
    InitialExam("P2 初次检查"),
    Consultation("P2 咨询面谈"),
    LostFollowup("P3 未成交回访"),
    Treatment("P5 治疗沟通"),
    PostOpFollowup("P6 术后回访"),
    VisitTreatment("就诊流程 · 诊疗中"),
    VisitConsultation("就诊流程 · 方案沟通"),
    ;

    companion object {
        /** 排除就诊内置阶段 */
        val patientRecordingChoices: List<RecordingScene>
            get() = entries.filter { it != VisitTreatment && it != VisitConsultation }
    }
}
