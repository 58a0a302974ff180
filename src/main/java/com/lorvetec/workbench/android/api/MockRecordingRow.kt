/*
 * Builds a hand-written JSON object for one sample recording row, adding bound-patient fields or
 * claim-suggestion fields depending on the bound flag.
 */
package com.lorvetec.workbench.android.api

internal data class MockRecordingRow(
    val id: String,
    val state: String,
    val recordedAt: String,
    val durationSeconds: Int,
    val owner: String,
    val bound: Boolean,
) {
    fun json(): String {
        val binding = if (bound) {
            ",\"bound_patient_id\":\"patient-demo\",\"bound_patient_name\":\"周可心\",\"scene\":\"P2 咨询面谈\",\"summary\":\"患者关注种植方案和价格。\",\"title\":\"P2 咨询面谈\""
        } else {
            ",\"matched_patient_name\":\"周可心\",\"matched_keywords\":[\"种植\",\"价格\"],\"match_confidence\":\"高\",\"suggested_scene\":\"P2 咨询面谈\",\"title\":\"待认领录音\""
        }
        // recordedAt fills both state_time and recorded_at, duration_seconds stays an unquoted
        // number, and the binding fragment's leading comma appends it after owner.
        return "{\"id\":\"$id\",\"state\":\"$state\",\"state_time\":\"$recordedAt\",\"recorded_at\":\"$recordedAt\",\"duration_seconds\":$durationSeconds,\"source\":\"手机录音\",\"owner\":\"$owner\"$binding}"
    }
}
