/*
 * Builds the notice text for a session auto-ended after a long pause. It uses the patient name, or
 * a placeholder when the name is blank or whitespace.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.audio.ReliableRecordingSession

internal object TasksScreenPatientNameLabel : (ReliableRecordingSession) -> CharSequence {
    override fun invoke(session: ReliableRecordingSession): CharSequence {
        val patient = session.patientName.takeIf(String::isNotBlank) ?: "未关联患者"
        return "$patient 的录音暂停超过 4 小时，已自动结束并上传"
    }
}
