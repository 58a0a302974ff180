/*
 * Builds the body of a patient detail dialog as a fixed top-to-bottom sequence of cards inside a
 * ColumnScope supplied by the caller. Data and control flow one way: the caller passes patient
 * data, callbacks and MutableState holders, and this function pairs callbacks with those holders
 * in action objects that it hands to each card. The detailActionMessage holder goes into most of
 * these actions and is also read back near the end to show a status line. The
 * selectedFieldHistoryRequest and isLoadingHistory holders are shared by the AI summary action and
 * three history loaders. Owner names and the owner action message are read from their holders on
 * each composition and passed down as plain values.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.session.AppSession

/**
 * Composable extension on ColumnScope, so it can only be called from inside a Column; the order of
 * calls below is the visual order of the cards.
 */
@Composable
internal fun ColumnScope.PatientDetailDialogContent(
    patient: HopuPatientDTO,
    patientRecordings: List<HopuRecordingDTO>,
    detailActionMessage: MutableState<String?>,
    onLoadRecordings: ((String?) -> Unit) -> Unit,
    onOpenRecording: (String, (String?) -> Unit) -> Unit,
    onOpenAssessment: ((String?) -> Unit) -> Unit,
    onOpenFullMouth: () -> Unit,
    ownerPickerTarget: MutableState<PatientOwnerTarget?>,
    isFamilySheetOpen: MutableState<Boolean>,
    selectedFieldHistoryRequest: MutableState<PatientFieldHistoryRequest?>,
    isLoadingHistory: MutableState<Boolean>,
    onLoadFieldHistory: (String, (String?) -> Unit) -> Unit,
    session: AppSession,
    openingQuickNoteId: MutableState<String?>,
    quickNoteOpeningError: MutableState<String?>,
    isOpeningQuickNote: MutableState<Boolean>,
    onOpenQuickNote: (String, (String?) -> Unit) -> Unit,
    recordingsExpandRequestKey: MutableState<Int>,
    owner: MutableState<String?>,
    salesOwner: MutableState<String?>,
    doctorOwner: MutableState<String?>,
    ownerActionMessage: MutableState<String?>,
) {
                    PatientHeroCard(patient)
                    // The AI summary action is created anew on every composition rather than
                    // remembered, unlike the other actions below.
                    PatientAiSummaryCard(
                        patient = patient,
                        action = LoadAiSummaryAction(
                            patient = patient,
                            onLoadFieldHistory = onLoadFieldHistory,
                            selectedFieldHistoryRequestState = selectedFieldHistoryRequest,
                            isLoadingHistoryState = isLoadingHistory,
                            detailActionMessageState = detailActionMessage,
                        ),
                    )
                    // The expand key is read here and passed as a plain Int, so the recordings
                    // card sees a new value whenever the holder changes.
                    val expandRequestKey = readRecordingsExpandRequestKey(recordingsExpandRequestKey)
                    // Remembering with the holder and callback as keys keeps one action instance
                    // across recompositions and builds a new one only when either identity
                    // changes.
                    val recordingsLoadAction = remember(detailActionMessage, onLoadRecordings) {
                        RecordingsLoadAction(
                            onLoadRecordings = onLoadRecordings,
                            detailActionMessageState = detailActionMessage,
                        )
                    }
                    val recordingOpenAction = remember(detailActionMessage, onOpenRecording) {
                        RecordingOpenAction(
                            onOpenRecording = onOpenRecording,
                            detailActionMessageState = detailActionMessage,
                        )
                    }
                    PatientRecordingsCard(
                        patient = patient,
                        patientRecordings = patientRecordings,
                        recordingsExpandRequestKey = expandRequestKey,
                        recordingsLoadAction = recordingsLoadAction,
                        recordingOpenAction = recordingOpenAction,
                    )

                    PatientStageInfoCard(patient = patient)

                    // Any one of three signals is enough: a null flag counts as false, a null
                    // count as 0 and a null list as empty. For example, flag null, count null and
                    // a one-item list gives true.
                    val canOpenAssessment = patient.hasOralAssessment == true ||
                        (patient.oralAssessmentCount ?: 0) > 0 ||
                        patient.oralAssessments.orEmpty().isNotEmpty()
                    val latestFullMouth = patient.latestFullMouthRecord
                    // Both status checks pass when a status is null, so only a non-null latest
                    // record with neither of the two literal statuses allows the full-mouth
                    // action.
                    val canOpenFullMouth = latestFullMouth != null &&
                        latestFullMouth.status != "refused" &&
                        latestFullMouth.panoramicCaptureStatus != "患者拒拍"
                    // Owner names are read from their holders each time, so the basic info card
                    // updates when a holder is written.
                    val currentOwnerName = readOwner(owner = owner)
                    val currentSalesOwnerName = readSalesOwner(salesOwner = salesOwner)
                    val currentDoctorOwnerName = readDoctorOwner(doctorOwner = doctorOwner)
                    PatientBasicInfoCard(
                        patient = patient,
                        currentOwnerName = currentOwnerName,
                        currentSalesOwnerName = currentSalesOwnerName,
                        currentDoctorOwnerName = currentDoctorOwnerName,
                        onOpenAssessment = if (canOpenAssessment) {
                            // This remember call sits inside a conditional branch, so its instance
                            // is dropped whenever canOpenAssessment becomes false and is rebuilt
                            // when it becomes true again.
                            val assessmentAction = remember(detailActionMessage, onOpenAssessment) {
                                AssessmentOpenAction(
                                    onOpenAssessment = onOpenAssessment,
                                    detailActionMessageState = detailActionMessage,
                                )
                            }
                            assessmentAction
                        } else {
                            null
                        },
                        onOpenFullMouth = if (canOpenFullMouth) onOpenFullMouth else null,
                        onEditOwner = remember(ownerPickerTarget) {
                            OwnerPickerConsultantSelect(ownerPickerTarget)
                        },
                        onEditSalesOwner = remember(ownerPickerTarget) {
                            OwnerPickerSalesSelect(ownerPickerTarget)
                        },
                        onEditDoctorOwner = remember(ownerPickerTarget) {
                            OwnerPickerDoctorSelect(ownerPickerTarget)
                        },
                        onEditFamilyMembers = remember(isFamilySheetOpen) {
                            FamilySheetOpenAction(isFamilySheetOpen = isFamilySheetOpen)
                        },
                    )
                    val currentOwnerActionMessage = readOwnerActionMessage(
                        ownerActionMessage = ownerActionMessage,
                    )

                    // The line appears only while the message is non-null; a message containing
                    // the literal is drawn in the error color, and any other message in
                    // hopuPrimary.
                    currentOwnerActionMessage?.let { message ->
                        Text(
                            text = message,
                            color = if (message.contains("失败")) {
                                MaterialTheme.colorScheme.error
                            } else {
                                hopuPrimary
                            },
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    // Each of the three history loaders below is remembered on the same four keys
                    // but is its own instance for its own card.
                    val customerBackgroundAction = remember(
                        selectedFieldHistoryRequest,
                        isLoadingHistory,
                        detailActionMessage,
                        onLoadFieldHistory,
                    ) {
                        PatientHistoryLoader10(
                            onLoadFieldHistory = onLoadFieldHistory,
                            selectedFieldHistoryRequestState = selectedFieldHistoryRequest,
                            isLoadingHistoryState = isLoadingHistory,
                            detailActionMessageState = detailActionMessage,
                        )
                    }
                    PatientCustomerBackgroundCard(
                        patient = patient,
                        action = customerBackgroundAction,
                    )

                    // Same keys and holders as the customer background loader, but a different
                    // loader type.
                    val valueJudgementAction = remember(
                        selectedFieldHistoryRequest,
                        isLoadingHistory,
                        detailActionMessage,
                        onLoadFieldHistory,
                    ) {
                        PatientHistoryLoader11(
                            onLoadFieldHistory = onLoadFieldHistory,
                            selectedFieldHistoryRequestState = selectedFieldHistoryRequest,
                            isLoadingHistoryState = isLoadingHistory,
                            detailActionMessageState = detailActionMessage,
                        )
                    }
                    PatientValueJudgementCard(
                        patient = patient,
                        action = valueJudgementAction,
                    )

                    // Third loader on the same shared holders, for the customer profile card.
                    val customerProfileAction = remember(
                        selectedFieldHistoryRequest,
                        isLoadingHistory,
                        detailActionMessage,
                        onLoadFieldHistory,
                    ) {
                        PatientHistoryLoader12(
                            onLoadFieldHistory = onLoadFieldHistory,
                            selectedFieldHistoryRequestState = selectedFieldHistoryRequest,
                            isLoadingHistoryState = isLoadingHistory,
                            detailActionMessageState = detailActionMessage,
                        )
                    }
                    PatientCustomerProfileCard(
                        patient = patient,
                        action = customerProfileAction,
                    )
                    PatientAiDecisionCard(patient = patient)
                    PatientProfileFactsCard(
                        session = session,
                        patientId = patient.dbId?.takeIf { it.isNotBlank() } ?: patient.id,
                    )
                    // Read after all the cards above, so a message written by any of their actions
                    // appears here below the cards.
                    val actionMessage = readDetailActionMessage(
                        detailActionMessage = detailActionMessage,
                    )
                    // Two literals select the error color here, one more than the owner message
                    // uses; the test tag lets UI tests find this line.
                    actionMessage?.let { message ->
                        Text(
                            modifier = Modifier.testTag("patientDetail.action.message"),
                            text = message,
                            color = if (message.contains("失败") || message.contains("暂不可用")) {
                                MaterialTheme.colorScheme.error
                            } else {
                                hopuPrimary
                            },
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Keyed on all five holders and the callback, so replacing any of them
                    // rebuilds the quick note opener.
                    val quickNoteAction = remember(
                        detailActionMessage,
                        openingQuickNoteId,
                        quickNoteOpeningError,
                        isOpeningQuickNote,
                        onOpenQuickNote,
                    ) {
                        QuickNoteOpener(
                            detailActionMessageState = detailActionMessage,
                            onOpenQuickNote = onOpenQuickNote,
                            openingQuickNoteIdState = openingQuickNoteId,
                            quickNoteOpeningErrorState = quickNoteOpeningError,
                            isOpeningQuickNoteState = isOpeningQuickNote,
                        )
                    }
                    // Wraps the same onOpenRecording callback and message holder as
                    // recordingOpenAction but uses a different action type, for the timeline card.
                    val timelineRecordingAction = remember(detailActionMessage, onOpenRecording) {
                        OpenRecordingAction(
                            onOpenRecording = onOpenRecording,
                            detailActionMessageState = detailActionMessage,
                        )
                    }
                    PatientTimelineCard(
                        patient = patient,
                        patientRecordings = patientRecordings,
                        quickNoteAction = quickNoteAction,
                        timelineRecordingAction = timelineRecordingAction,
                    )
                    // Leaves 76 dp of empty space below the timeline card at the end of the
                    // column.
                    Spacer(Modifier.height(76.dp))
}
