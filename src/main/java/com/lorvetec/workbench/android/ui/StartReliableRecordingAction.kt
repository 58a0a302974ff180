/*
 * Returns a click handler that starts the segmented recording foreground service. It needs
 * RECORD_AUDIO to be granted and a user to be logged in. Without the permission, the click only
 * launches the permission request and asks the user to tap again. With both present, the owner,
 * kind, patient and date go into the START intent. The active flag and summary are then set at
 * once.
 */
package com.lorvetec.workbench.android.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.RecordingScene
import com.lorvetec.workbench.android.audio.ReliableRecordingKind
import com.lorvetec.workbench.android.audio.SegmentedRecordingService
import com.lorvetec.workbench.android.session.AppSession

@Composable
internal fun StartReliableRecordingAction(
    context: Context,
    reliablePermission: ManagedActivityResultLauncher<String, Boolean>,
    session: AppSession,
    message: MutableState<String>,
    reliableKind: MutableState<ReliableRecordingKind>,
    patientId: MutableState<String>,
    patientName: MutableState<String>,
    appointmentDate: MutableState<String>,
    reliableActive: MutableState<Boolean>,
    reliableSummary: MutableState<String>,
): () -> Unit = {
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        // The launcher's grant result is not awaited here, so recording never starts on the same
        // click that asks for permission.
        reliablePermission.launch(Manifest.permission.RECORD_AUDIO)
        message.value = "授权后请再次点击开始"
    } else {
        val user = session.user
        if (user == null) {
            message.value = "请先登录后录音"
        } else {
            // A blank patient id is sent as a null extra, and a blank name gets a default label.
            // The kind goes as its enum name, e.g. "MEETING". Scene is always Consultation.
            context.startForegroundService(
                Intent(context, SegmentedRecordingService::class.java)
                    .setAction("com.lorvetec.recording.START")
                    .putExtra("owner", user.id)
                    .putExtra("kind", reliableKind.value.name)
                    .putExtra("patient_id", patientId.value.ifBlank { null })
                    .putExtra("patient_name", patientName.value.ifBlank { "未命名客户" })
                    .putExtra("scene", RecordingScene.Consultation.apiValue)
                    .putExtra("appointment_date", appointmentDate.value),
            )
            // Set right after startForegroundService returns, without any confirmation from the
            // service.
            reliableActive.value = true
            reliableSummary.value = "正在录音 · 首个分片将在停止或 120 秒后保存"
        }
    }
}
