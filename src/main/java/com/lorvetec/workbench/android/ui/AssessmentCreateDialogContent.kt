/*
 * Renders the full-screen sheet for creating or editing an oral assessment, where a null report
 * means create mode. It keeps no state of its own: every form field is a caller-owned MutableState
 * that child sections write into and the confirm handler reads back. On confirm the handler builds
 * one write DTO from those states and passes it to onCreate with a completion callback that clears
 * isSaving and reports failure in errorText. The scrolling body stacks client info, the dentition
 * stage box, the photo section, a no-issue checkbox and status text.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.lorvetec.workbench.android.api.HopuAssessmentCaptureDTO
import com.lorvetec.workbench.android.api.HopuAssessmentCaptureOptionsDTO
import com.lorvetec.workbench.android.api.HopuClinicSiteDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentWriteDTO

/**
 * locked blocks cancel and disables the stage box, photo section and checkbox; onCreate must
 * eventually invoke the supplied callback, or isSaving stays true.
 */
@Composable
internal fun AssessmentCreateDialogContent(
    report: HopuOralAssessmentDTO?,
    canSave: Boolean,
    locked: Boolean,
    onDismiss: () -> Unit,
    isSaving: MutableState<Boolean>,
    onCreate: (HopuOralAssessmentWriteDTO, (Boolean) -> Unit) -> Unit,
    errorText: MutableState<String?>,
    name: MutableState<String>,
    gender: MutableState<String>,
    age: MutableState<String>,
    siteId: MutableState<String?>,
    capture: MutableState<HopuAssessmentCaptureDTO>,
    manuallySelectedStage: MutableState<Boolean>,
    sites: List<HopuClinicSiteDTO>,
    showSitePicker: MutableState<Boolean>,
    catalog: MutableState<HopuAssessmentCaptureOptionsDTO?>,
    editorRequest: MutableState<ChairsideEditorRequest?>,
    sourceAngle: MutableState<String>,
) {
    // Safe-drawing and IME padding keep the header and fields above system bars and the on-screen
    // keyboard.
    Column(
        modifier = Modifier.fillMaxWidth().fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding(),
    ) {
        // Title and confirm label depend on report and isSaving, and cancel does nothing while
        // locked; confirm only acts when canSave is true.
        IosSheetHeader(
            title = if (report == null) "新建评估" else "编辑评估",
            cancelText = "取消",
            confirmText = if (isSaving.value) {
                // For example, saving a new report shows "创建中" until the callback resets isSaving.
                if (report == null) "创建中" else "保存中"
            } else {
                if (report == null) "创建" else "保存"
            },
            confirmEnabled = canSave,
            onCancel = { if (!locked) onDismiss() },
            onConfirm = {
                if (canSave) {
                    // Edit mode keeps the report's customerId, turning a blank one into null;
                    // create mode always sends null, and both branches are otherwise identical.
                    if (report != null) {
                        // Clearing the old error and raising isSaving before the call switches the
                        // header label to its in-progress text.
                        errorText.value = null
                        isSaving.value = true
                        // Age text is trimmed then parsed, so " 7 " becomes 7; a siteId of "  "
                        // becomes null; gateState is always "completed" and captureJson serialises
                        // the current capture.
                        onCreate(
                            HopuOralAssessmentWriteDTO(
                                customerName = name.value.trim(),
                                gender = gender.value,
                                ageYears = age.value.trim().toInt(),
                                dentitionStage = capture.value.dentitionStage,
                                customerId = report.customerId.ifBlank { null },
                                siteId = siteId.value?.trim()?.ifBlank { null },
                                gateState = "completed",
                                noIssueConfirmed = capture.value.noIssueConfirmed,
                                captureJson = capture.value.toJson(),
                            ),
                            { success ->
                                isSaving.value = false
                                // isSaving is reset on both outcomes; on success errorText stays
                                // null because it was cleared before the request.
                                if (!success) {
                                    errorText.value = "保存失败"
                                }
                            },
                        )
                    } else {
                        // Same sequence as the edit branch, but no customer is linked.
                        errorText.value = null
                        isSaving.value = true
                        onCreate(
                            HopuOralAssessmentWriteDTO(
                                customerName = name.value.trim(),
                                gender = gender.value,
                                ageYears = age.value.trim().toInt(),
                                dentitionStage = capture.value.dentitionStage,
                                customerId = null,
                                siteId = siteId.value?.trim()?.ifBlank { null },
                                gateState = "completed",
                                noIssueConfirmed = capture.value.noIssueConfirmed,
                                captureJson = capture.value.toJson(),
                            ),
                            { success ->
                                isSaving.value = false
                                if (!success) {
                                    errorText.value = "保存失败"
                                }
                            },
                        )
                    }
                }
            },
            cancelTag = "assessmentCreate.cancel.button",
            confirmTag = "assessmentCreate.submit.button",
            showsDivider = true,
        )

        // weight(1f) gives the body only the height left below the header, so the body scrolls
        // while the header stays fixed.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AssessmentSheetCard(
                "客户信息",
            ) {
                // The same state objects are passed down, so edits made here are exactly what the
                // confirm handler later reads.
                ClientInfoContent(
                    name = name,
                    age = age,
                    manuallySelectedStage = manuallySelectedStage,
                    capture = capture,
                    isSaving = isSaving,
                    errorText = errorText,
                    sites = sites,
                    siteId = siteId,
                    showSitePicker = showSitePicker,
                    gender = gender,
                )
            }

            // Source reads "manual" once the user has picked a stage, otherwise "age"; picking a
            // stage resets noIssueConfirmed to false, marks the choice as manual and clears any
            // error.
            ChairsideDentitionStageBox(
                stageCode = capture.value.dentitionStage,
                source = if (manuallySelectedStage.value) "manual" else "age",
                age = age.value,
                enabled = !locked,
                note = "仅用于本次评估，不修改客户档案年龄。",
                onStageChanged = { stage ->
                    capture.value = capture.value.copy(dentitionStage = stage, noIssueConfirmed = false)
                    manuallySelectedStage.value = true
                    errorText.value = null
                },
            )

            AssessmentSheetCard(
                title = "口内照片",
                subtitle = "只拍有问题的牙，一张照片可以记多个问题",
            ) {
                // The existing report is passed as the assessment, which is null in create mode.
                PhotoSectionContent(
                    locked = locked,
                    catalog = catalog,
                    capture = capture,
                    assessment = report,
                    editorRequest = editorRequest,
                    sourceAngle = sourceAngle,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Enabled only when unlocked and no photo has findings; with no photos at all,
                // all() returns true, so the box can be ticked.
                Checkbox(
                    checked = capture.value.noIssueConfirmed,
                    onCheckedChange = { checked -> capture.value = capture.value.copy(noIssueConfirmed = checked) },
                    modifier = Modifier.testTag("assessmentCreate.noIssue"),
                    enabled = !locked && capture.value.photos.all { photo -> photo.findings.isEmpty() },
                )
                Text(
                    "本次现场未发现需要记录的问题",
                    color = hopuInk,
                    style = hopuFontFootnote,
                )
            }

            // The loading hint shows only while the catalog is null and no error is set, so an
            // error replaces it.
            if (catalog.value == null && errorText.value == null) {
                Text("正在加载问题选项", style = hopuFontFootnote)
            }
            // Any error, whether from a failed save or set by a child section, is shown last in
            // the theme's error colour.
            errorText.value?.let { message ->
                Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
