/*
 * Renders the cards of a patient's detail view and holds the request helpers their actions use.
 * Each card takes a HopuPatientDTO plus callbacks and draws labelled rows through PatientFactLine,
 * which shows "-" for blank values and turns a row into a link only when it gets a click handler.
 * requestPatientHistory and requestQuickNoteDetail share one pattern: set the caller's
 * MutableState flags, call the loader, then set them again from the completion message, where null
 * means success. The read helpers only return the current value of a state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO

// The cards of the patient detail (PatientDetailDialogContent). Their actions are the first commit's classes
// (RecordingsLoadAction, LoadAiSummaryAction, PatientHistoryLoader10–12, QuickNoteOpener, …),
// which go through these.

internal fun setDetailActionMessage(state: MutableState<String?>, message: String?) { state.value = message }

/**
 * These helpers return the state's current value and do nothing else.
 */
internal fun readRecordingsExpandRequestKey(state: MutableState<Int>) = state.value
internal fun readOwner(owner: MutableState<String?>) = owner.value
internal fun readSalesOwner(salesOwner: MutableState<String?>) = salesOwner.value
internal fun readDoctorOwner(doctorOwner: MutableState<String?>) = doctorOwner.value
internal fun readOwnerActionMessage(ownerActionMessage: MutableState<String?>) = ownerActionMessage.value
internal fun readDetailActionMessage(detailActionMessage: MutableState<String?>) = detailActionMessage.value

/** Asks for one field's history; the history sheet opens on [selectedFieldHistoryRequestState] once it has loaded. */
internal fun requestPatientHistory(
    onLoadFieldHistory: (String, (String?) -> Unit) -> Unit,
    selectedFieldHistoryRequestState: MutableState<PatientFieldHistoryRequest?>,
    isLoadingHistoryState: MutableState<Boolean>,
    detailActionMessageState: MutableState<String?>,
    fieldKey: String,
    label: String,
    content: String,
) {
    // While a history load is running, further taps are ignored, so only one request is in flight
    // at a time.
    if (isLoadingHistoryState.value) return
    isLoadingHistoryState.value = true
    // Any earlier message is cleared before the new load, so a stale error does not stay on screen
    // during it.
    setDetailActionMessage(detailActionMessageState, null)
    // The callback reports null on success or a message on failure; either way loading ends and
    // the message replaces the detail message.
    onLoadFieldHistory(fieldKey) { message ->
        isLoadingHistoryState.value = false
        if (message == null) {
            // The sheet request is set only on success, so a failed load opens nothing.
            selectedFieldHistoryRequestState.value = PatientFieldHistoryRequest(fieldKey, label, content)
        }
        setDetailActionMessage(detailActionMessageState, message)
    }
}

/** Opens a timeline note; the note sheet shows once the note has loaded, an error stays beside the note's row. */
internal fun requestQuickNoteDetail(
    onOpenQuickNote: (String, (String?) -> Unit) -> Unit,
    openingQuickNoteIdState: MutableState<String?>,
    quickNoteOpeningErrorState: MutableState<String?>,
    isOpeningQuickNoteState: MutableState<Boolean>,
    noteId: String,
) {
    // The id is set before loading so the row can show its progress. Unlike the history request, a
    // second tap is not blocked and simply overwrites the id.
    openingQuickNoteIdState.value = noteId
    quickNoteOpeningErrorState.value = null
    isOpeningQuickNoteState.value = true
    onOpenQuickNote(noteId) { message ->
        isOpeningQuickNoteState.value = false
        // On failure the id stays set and the error sits beside that note's row; on success both
        // are cleared.
        quickNoteOpeningErrorState.value = message
        if (message == null) openingQuickNoteIdState.value = null
    }
}

/**
 * The value column falls back to "-" for null or blank values, and takes the link colour only when
 * onClick is given.
 */
@Composable
private fun PatientFactLine(label: String, value: String?, tag: String? = null, onClick: (() -> Unit)? = null) {
    // Modifiers are added only when they apply: no clickable without onClick and no test tag
    // without tag, then 4 dp vertical padding.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .then(tag?.let { Modifier.testTag(it) } ?: Modifier)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A fixed 78 dp label column keeps the values of all rows aligned.
        Text(label, Modifier.width(78.dp), color = hopuWarmGray, style = hopuFontFootnote)
        Text(
            value?.takeIf { it.isNotBlank() } ?: "-",
            Modifier.weight(1f),
            color = if (onClick != null) hopuPrimary else hopuInk,
            style = hopuFontFootnote,
        )
    }
}

/**
 * The header shows the name, demographics, record number with phone, and the stage line.
 */
@Composable
internal fun PatientHeroCard(patient: HopuPatientDTO) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .testTag("patientDetail.hero"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(patient.name, color = hopuInk, style = hopuFontTitle2, fontWeight = FontWeight.Bold)
            // A blank gender is dropped, and the parts are joined with " · ", so if only the age
            // text is present it shows alone.
            Text(
                listOfNotNull(patient.gender?.ifBlank { null }, patientAgeText(patient.age)).joinToString(" · "),
                color = hopuWarmGray,
                style = hopuFontFootnote,
            )
        }
        // A blank or null record number is replaced by placeholder text, while the phone is shown
        // as it stands.
        Text(
            "${patient.medicalRecordNo?.ifBlank { null } ?: "无病历号"}  |  ${patient.phone}",
            color = hopuWarmGray,
            style = hopuFontFootnote,
        )
        // The substatus is appended after " · " only when non-null, and the stage picks the text
        // colour.
        Text(
            patient.stage + (patient.substatus?.let { " · $it" } ?: ""),
            color = patientStageTint(patient.stage),
            style = hopuFontSubheadline,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * A blank or null summary shows a placeholder, and the history button is always shown.
 */
@Composable
internal fun PatientAiSummaryCard(patient: HopuPatientDTO, action: () -> Unit) {
    HopuAreaCard("AI 摘要", IosSymbols.AutoAwesome, modifier = Modifier.testTag("patientDetail.aiSummary.card")) {
        Text(patient.aiSummary?.ifBlank { null } ?: "暂无画像摘要", color = hopuInk, style = hopuFontFootnote)
        TextButton(onClick = action, modifier = Modifier.testTag("patientDetail.aiSummary.history.button")) {
            Text("查看变更记录", style = hopuFontFootnote)
        }
    }
}

/**
 * Lists the recordings with a refresh button; tapping a row passes its id to recordingOpenAction.
 */
@Composable
internal fun PatientRecordingsCard(
    patient: HopuPatientDTO,
    patientRecordings: List<HopuRecordingDTO>,
    recordingsExpandRequestKey: Int,
    recordingsLoadAction: ((String?) -> Unit) -> Unit,
    recordingOpenAction: (String) -> Unit,
) {
    HopuAreaCard("录音", IosSymbols.Recordingtape, modifier = Modifier.testTag("patientDetail.recordings.card")) {
        // The empty text is shown above the refresh button, which stays available.
        if (patientRecordings.isEmpty()) Text(
            "暂无${patient.name}的录音",
            color = hopuWarmGray,
            style = hopuFontFootnote,
        )
        // The timestamp is cut to 16 characters and its 'T' becomes a space, giving date plus
        // hours and minutes. Minutes use integer division, so 125 seconds shows as 2, and a null
        // duration shows as 0.
        patientRecordings.forEach { recording ->
            PatientFactLine(
                recording.recordedAt?.take(16)?.replace('T', ' ') ?: "录音",
                "${recording.state} · ${(recording.durationSeconds ?: 0) / 60} 分钟",
                "patientDetail.recording.${recording.id}",
            ) { recordingOpenAction(recording.id) }
        }
        // Refresh passes a callback that does nothing, so this card shows no result or error from
        // the reload.
        TextButton(
            onClick = { recordingsLoadAction {} },
            modifier = Modifier.testTag("patientDetail.recordings.reload.button"),
        ) {
            Text("刷新录音", style = hopuFontFootnote)
        }
    }
}

/**
 * take(10) keeps only the date part of each timestamp, and a null one shows "-".
 */
@Composable
internal fun PatientStageInfoCard(patient: HopuPatientDTO) {
    HopuAreaCard("阶段", IosSymbols.Flag) {
        PatientFactLine("当前阶段", patient.stage)
        PatientFactLine("进入时间", patient.enteredStageAt?.take(10))
        PatientFactLine("建档时间", patient.createdAt?.take(10))
    }
}

@Composable
internal fun PatientBasicInfoCard(
    patient: HopuPatientDTO,
    currentOwnerName: String?,
    currentSalesOwnerName: String?,
    currentDoctorOwnerName: String?,
    onOpenAssessment: (() -> Unit)?,
    onOpenFullMouth: (() -> Unit)?,
    onEditOwner: () -> Unit,
    onEditSalesOwner: () -> Unit,
    onEditDoctorOwner: () -> Unit,
    onEditFamilyMembers: () -> Unit,
) {
    HopuAreaCard("基本信息", IosSymbols.Person, modifier = Modifier.testTag("patientDetail.basic.card")) {
        PatientFactLine("来源", patient.source)
        PatientFactLine("意向项目", patient.projectIntent)
        // A name held after an edit in this view takes precedence over the owner stored on the
        // patient.
        PatientFactLine(
            "咨询归属",
            currentOwnerName ?: patient.owner,
            "patientDetail.owner.consultant",
            onEditOwner,
        )
        PatientFactLine(
            "销售归属",
            currentSalesOwnerName ?: patient.salesOwner,
            "patientDetail.owner.sales",
            onEditSalesOwner,
        )
        PatientFactLine(
            "医生归属",
            currentDoctorOwnerName ?: patient.doctorOwner,
            "patientDetail.owner.doctor",
            onEditDoctorOwner,
        )
        // A missing relation falls back to a default word, and with no contact the row reads as an
        // add link; either way it opens the family editor.
        PatientFactLine(
            "家庭联系人",
            patient.familyContact?.let { "${it.name}（${it.relation ?: "家属"}）" } ?: "添加",
            "patientDetail.family.button",
            onEditFamilyMembers,
        )
        // The assessment and full-mouth rows appear only when their callback is given, and a null
        // count shows as 0.
        onOpenAssessment?.let {
            PatientFactLine(
                "评估报告",
                "查看（${patient.oralAssessmentCount ?: 0} 份）",
                "patientDetail.assessment.button",
                it,
            )
        }
        onOpenFullMouth?.let { PatientFactLine("全口资料", "查看", "patientDetail.fullMouth.button", it) }
    }
}

@Composable
internal fun PatientCustomerBackgroundCard(patient: HopuPatientDTO, action: (String, String, String) -> Unit) {
    val items = patient.customerBackground.orEmpty()
    // With no background items the whole card is left out, not shown empty.
    if (items.isEmpty()) return
    HopuAreaCard("客户背景", IosSymbols.Description) {
        items.forEach { item ->
            PatientFactLine(item.category, item.content) {
                // The history key is "customer_background." followed by the category, and the
                // category also serves as the label.
                action("customer_background.${item.category}", item.category, item.content)
            }
        }
    }
}

@Composable
internal fun PatientValueJudgementCard(patient: HopuPatientDTO, action: (String, String, String) -> Unit) {
    HopuAreaCard("价值判断", IosSymbols.BarChart, modifier = Modifier.testTag("patientDetail.value.card")) {
        // A missing level shows "-" and a missing score shows 0, so the row never falls back to
        // "-" as a whole.
        PatientFactLine("客户等级", "${patient.customerLevel ?: "-"} · ${patient.customerScore ?: 0}分")
        // The shown value prefers valueJudgement's level, while the history click is built with
        // patient.intentLevel.
        PatientFactLine(
            "意向等级",
            patient.valueJudgement?.intentLevel ?: patient.intentLevel,
            "patientDetail.history.intent_level",
            PatientCustomerProfileItemClick(action, "intent_level", "意向等级", patient.intentLevel),
        )
        // As with the intent level, the value-judgement figure is used first and the patient field
        // is the fallback.
        PatientFactLine("成交可能", patient.valueJudgement?.dealPossibility ?: patient.dealPossibility)
        PatientFactLine("项目价值", patient.projectValue)
    }
}

@Composable
internal fun PatientCustomerProfileCard(patient: HopuPatientDTO, action: (String, String, String) -> Unit) {
    val profile = patient.customerProfile
    HopuAreaCard("客户画像", IosSymbols.PersonTextRectangle) {
        PatientFactLine("主要需求", profile?.mainNeed ?: patient.mainNeed)
        // Concerns are joined with the Chinese enumeration comma; an empty list becomes blank,
        // then null, so the row shows "-".
        PatientFactLine(
            "顾虑",
            (profile?.concerns ?: patient.concerns).orEmpty().joinToString("、").ifBlank { null },
        )
        // The stage row opens the stage's change history under the field key "stage".
        PatientFactLine(
            "阶段变更",
            patient.stage,
            "patientDetail.history.stage",
            PatientCustomerProfileItemClick(action, "stage", "阶段", patient.stage),
        )
    }
}

@Composable
internal fun PatientAiDecisionCard(patient: HopuPatientDTO) {
    // Without an AI decision the card is not drawn at all.
    val decision = patient.aiDecision ?: return
    HopuAreaCard("AI 建议", IosSymbols.Lightbulb) {
        // nextBestAction is used when present, otherwise suggestedAction.
        PatientFactLine("下一步", decision.nextBestAction ?: decision.suggestedAction)
        PatientFactLine("理由", decision.reason)
    }
}

/** Notes, stage changes and recordings, newest first; a note or a recording opens from its row. */
@Composable
internal fun PatientTimelineCard(
    patient: HopuPatientDTO,
    patientRecordings: List<HopuRecordingDTO>,
    quickNoteAction: (String) -> Unit,
    timelineRecordingAction: (String) -> Unit,
) {
    // Events and recordings are merged and sorted descending by their raw time strings. This
    // compares text, so it orders correctly only for timestamps in one format, and a missing time
    // becomes an empty string that sorts last.
    val rows = (
        patient.timeline.orEmpty().map { PatientTimelineRow(it.time.orEmpty(), event = it) } +
            patientRecordings.map { PatientTimelineRow(it.recordedAt.orEmpty(), recording = it) }
        ).sortedByDescending { it.time }
    HopuAreaCard("时间线", IosSymbols.Timeline, modifier = Modifier.testTag("patientDetail.timeline.card")) {
        if (rows.isEmpty()) Text("暂无记录", color = hopuWarmGray, style = hopuFontFootnote)
        rows.forEach { row ->
            val event = row.event
            // A quick note takes precedence: an event with both a note id and a recording id opens
            // the note.
            val noteId = event?.quickNoteId
            // Plain recording rows have no event, so their own id is used.
            val recordingId = event?.recordingId ?: row.recording?.id
            val open: (() -> Unit)? = when {
                noteId != null -> { { quickNoteAction(noteId) } }
                recordingId != null -> { { timelineRecordingAction(recordingId) } }
                else -> null
            }
            // Event rows show the title and summary joined by a colon, and recording rows show
            // their state. The tag uses the event id, or the recording id when there is no event.
            PatientFactLine(
                row.time.take(16).replace('T', ' '),
                event?.let { listOfNotNull(it.title, it.summary).joinToString("：") } ?: "录音 · ${row.recording?.state}",
                "patientDetail.timeline.${event?.id ?: recordingId}",
                open,
            )
        }
    }
}
