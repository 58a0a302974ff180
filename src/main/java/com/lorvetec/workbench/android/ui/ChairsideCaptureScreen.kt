/*
 * Runs the chairside intraoral photo capture page for one task: it loads the capture state of the
 * task's visit flow, adds photos from the camera or the gallery, lets findings be marked per photo
 * in an editor dialog, sets the dentition stage, and ends with a submit or a no-issue
 * confirmation. The MutableState holders are created once in ChairsideCaptureScreen and passed
 * down to the bottom bar, the action objects and the top-level helpers, which write them directly.
 * Every server call that changes something returns a whole HopuChairsideStateDTO, and that answer
 * replaces `state` as it stands. `busy` is one flag shared by every request and disables the
 * controls while it is set. mutate, saveFinding and changeDentitionStage all set busy, rethrow
 * CancellationException, turn other failures into a message, and clear busy in finally.
 */
package com.lorvetec.workbench.android.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.lorvetec.workbench.android.api.HopuApiException
import com.lorvetec.workbench.android.api.HopuChairsideFindingDTO
import com.lorvetec.workbench.android.api.HopuChairsideFindingPayload
import com.lorvetec.workbench.android.api.HopuChairsideFindingUpdatePayload
import com.lorvetec.workbench.android.api.HopuChairsidePhotoDTO
import com.lorvetec.workbench.android.api.HopuChairsideStateDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.api.uploadChairsidePhoto
import com.lorvetec.workbench.android.session.AppSession
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 口内照采集页（椅旁）：拍照或从相册选图、按牙位或区域记问题、设牙列阶段，然后提交、确认"没有问题"。
 * [onUploaded] runs after a submit or a no-issue confirmation went through.
 */
@Composable
fun ChairsideCaptureScreen(
    session: AppSession,
    task: HopuTaskDTO,
    onDismiss: () -> Unit,
    onUploaded: () -> Unit,
) {
    // Used for the cache directory of capture files, the FileProvider authority and the content
    // resolver of picked images.
    val context = LocalContext.current
    // Coroutines launched here by mutate, saveFinding and changeDentitionStage are cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on task.id, so a different task starts again from null. Null means not loaded yet or
    // the load failed, and the page then shows a spinner or the error.
    val state = remember(task.id) { mutableStateOf<HopuChairsideStateDTO?>(null) }
    // Not keyed on the task, and shared by every request on this page. While it is true, close,
    // add, edit, delete and stage controls are disabled.
    val busy = remember { mutableStateOf(false) }
    val errorMessage = remember(task.id) { mutableStateOf<String?>(null) }
    // Seeded from the server's captureSubmitted on load. When true, the bottom bar shows the
    // submitted text instead of the blocked hint.
    val submitted = remember(task.id) { mutableStateOf(false) }
    // True opens the no-issue confirmation dialog drawn by ChairsideBottomBar.
    val confirmNoIssue = remember { mutableStateOf(false) }
    // Set only on a 409 from changeDentitionStage. A non-null value opens the stage conflict
    // dialog.
    val stageConflictMessage = remember { mutableStateOf<String?>(null) }
    // A non-null photo or finding opens the matching delete confirmation; null closes it.
    val pendingDeletePhoto = remember { mutableStateOf<HopuChairsidePhotoDTO?>(null) }
    val pendingDeleteFinding = remember { mutableStateOf<HopuChairsideFindingDTO?>(null) }
    // Maps photo id to the quality hint text. It is filled only by upload in this file, after
    // finalize succeeds, and lives in memory. A photo loaded from the server has no hint, and the
    // map resets when task.id changes.
    val photoHints = remember(task.id) { mutableStateOf<Map<String, String>>(emptyMap()) }
    // A non-null request opens the finding editor dialog for that photo or finding.
    val editorRequest = remember { mutableStateOf<ChairsideEditorRequest?>(null) }
    val editorError = remember { mutableStateOf<String?>(null) }
    val showSourceSheet = remember { mutableStateOf(false) }
    // rememberSaveable keeps the target file across activity recreation, which can happen while
    // the camera app is in front. The TakePicture callback reads the file back through
    // currentCameraFile.
    val cameraFile = rememberSaveable { mutableStateOf<File?>(null) }
    // The local file currently being uploaded. Together with busy, it shows the uploading line; it
    // is cleared in upload's finally.
    val pendingReviewFile = remember { mutableStateOf<File?>(null) }

    // Runs once per task id. A change of task reloads the state; recomposition alone does not.
    LaunchedEffect(task.id) {
        // With no visit flow, no request is made, and the message replaces the spinner because
        // state stays null.
        val flowId = task.visitFlowId ?: run { errorMessage.value = "任务缺少就诊流程，无法采集口内照"; return@LaunchedEffect }
        // A failed load leaves state null, so the page shows only the error and no photos or
        // bottom bar.
        runCatching { session.api.chairsideCapture(flowId) }
            .onSuccess { state.value = it; submitted.value = it.captureSubmitted }
            .onFailure { errorMessage.value = friendlyMessage(it) }
    }
    // onDispose runs when the screen leaves composition and hands both file holders to
    // CameraFileDisposer.
    DisposableEffect(Unit) { onDispose { CameraFileDisposer(cameraFile, pendingReviewFile).dispose() } }

    // One photo: a session, the bytes to its upload target, then finalize; the light quality hint is kept per photo.
    fun upload(file: File) {
        // Without a visit flow id, nothing is uploaded.
        val flowId = task.visitFlowId ?: return
        // Set before mutate launches, so the uploading line can appear as soon as busy turns true.
        pendingReviewFile.value = file
        // mutate makes the state returned by finalize the new page state, or puts a failure into
        // errorMessage.
        mutate(scope, busy, state, errorMessage) {
            try {
                // The file read and the quality hint run on the IO dispatcher, off the main
                // thread. A null hint means the card shows no warning.
                val (bytes, hint) = withContext(Dispatchers.IO) { file.readBytes() to IntraoralPhotoQuality.hint(file) }
                // Each attempt sends a fresh client id of the form android-photo-<uuid>, so two
                // uploads of the same file do not share one.
                val photoSession = session.api.createChairsidePhotoSession(flowId, "android-photo-${UUID.randomUUID()}")
                // Only the first upload target is used. If the session has no targets, no bytes
                // are sent and finalize still runs.
                photoSession.uploadTargets.firstOrNull()?.let { session.api.uploadChairsidePhoto(it, bytes) }
                // The hint is stored only when finalize returns, keyed by the new photo id, so a
                // failed upload leaves no stray hint.
                session.api.finalizeChairsidePhoto(photoSession.recordId, photoSession.photoId).also {
                    if (hint != null) photoHints.value = photoHints.value + (photoSession.photoId to hint)
                }
            } finally {
                // Runs on success, failure and cancellation alike, so the cache copy never
                // outlives the attempt.
                file.delete()
                pendingReviewFile.value = null
            }
        }
    }

    // `saved` is the TakePicture result, true when the camera app reports that it wrote the image
    // to the given Uri.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = currentCameraFile(cameraFile)
        // The holder is cleared before deciding, so the next launch starts without a leftover
        // path.
        cameraFile.value = null
        // Only a saved, non-empty file is uploaded; anything else is deleted. For example, a
        // cancelled capture gives saved=false and the empty file is removed.
        if (saved && file != null && file.length() > 0) upload(file) else file?.delete()
    }
    // Returns a Result so the caller can tell whether the camera opened. Any failure in creating
    // the file, the Uri or the launch lands in errorMessage.
    val launchCamera: () -> Result<File> = {
        runCatching {
            // Capture files go under cacheDir/chairside. mkdirs is harmless when the folder
            // already exists.
            val file = File(
                File(context.cacheDir, "chairside").apply { mkdirs() },
                "intraoral-${UUID.randomUUID()}.jpg",
            )
            // Stored before launching because the result callback reads the path from this holder,
            // not from the Uri.
            cameraFile.value = file
            // FileProvider.getUriForFile throws if no provider with this authority covers the
            // cache path. runCatching catches that and shows it as the camera error.
            cameraLauncher.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
            file
        }.onFailure { errorMessage.value = "无法打开相机：${it.message ?: "未知错误"}" }
    }
    // The permission result decides between opening the camera and showing the permission message.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) launchCamera() else errorMessage.value = "需要相机权限才能拍照"
    }
    // PickVisualMedia gives null when the user backs out without picking, and then nothing
    // happens.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The picked content is copied into a cache file so upload can work on a plain File and
        // delete it afterwards.
        runCatching {
            val file = File(File(context.cacheDir, "chairside").apply { mkdirs() }, "picked-${UUID.randomUUID()}.jpg")
            // openInputStream can return null. The !! turns that into an exception, so it ends in
            // the read-failure message like any other I/O error.
            context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            file
        }.onSuccess(::upload).onFailure { errorMessage.value = "照片读取失败：${it.message ?: "未知错误"}" }
    }

    // One snapshot of the state, used by both the page content and the editor dialog in this
    // composition.
    val current = state.value
    // Closing is blocked while any request runs.
    FullMouthPage(
        title = "口内照采集",
        testTag = "chairside.capture",
        onClose = onDismiss,
        closeEnabled = !busy.value,
        bottomBar = if (current == null) null else ({
            ChairsideBottomBar(
                current,
                task,
                scope,
                session,
                onUploaded,
                busy,
                state,
                errorMessage,
                submitted,
                confirmNoIssue,
            )
        }),
    ) {
        // Before the state loads, show the load error if there is one, otherwise a spinner. The
        // return skips the rest of the content.
        if (current == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                val error = errorMessage.value
                if (error != null) Text(
                    error,
                    color = Color.Red,
                    style = hopuFontFootnote,
                    modifier = Modifier.padding(24.dp).testTag("chairside.error"),
                )
                else CircularProgressIndicator(color = FullMouthSecondary)
            }
            return@FullMouthPage
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The note is empty, so the stage box draws no extra note line. The handler is built
            // from the same holders that changeDentitionStage writes.
            ChairsideDentitionStageBox(
                stageCode = current.effectiveDentitionStage,
                source = current.dentitionStageSource,
                age = current.patientAgeText,
                enabled = !busy.value,
                note = "",
                onStageChanged = StageSelectedHandler(
                    task,
                    scope,
                    busy,
                    state,
                    session,
                    errorMessage,
                    stageConflictMessage,
                ),
            )
            // Opens the source dialog rather than the camera, so the user picks camera or gallery
            // first.
            Button(
                onClick = { showSourceSheet.value = true },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth().height(46.dp).testTag("chairside.photo.add"),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = hopuPrimary),
            ) { PhotoButtonLabel(current.photos) }
            // pendingReviewFile is set only by upload, so other busy requests do not show this
            // uploading line.
            if (busy.value && pendingReviewFile.value != null) {
                Text("正在上传照片…", color = FullMouthSecondary, style = hopuFontFootnote)
            }
            // A finding is listed under every photo whose id is in its photoIds. A finding linked
            // to two photos therefore shows on both cards.
            current.photos.forEach { photo ->
                ChairsidePhotoCard(
                    photo = photo,
                    findings = current.findings.filter { photo.id in it.photoIds },
                    editable = !busy.value,
                    onEdit = EditPhotoAction(photo, editorError, editorRequest),
                    onShowFinding = EditFindingAction(photo, editorError, editorRequest),
                    onRemove = DeletePhotoAction(photo, pendingDeletePhoto),
                    onRemoveFinding = DeleteFindingAction(pendingDeleteFinding),
                    hint = photoHints.value[photo.id],
                )
            }
            // Errors raised after loading appear below the photo list. The editor shows its own
            // errors through editorError.
            errorMessage.value?.let {
                Text(
                    it,
                    color = Color.Red,
                    style = hopuFontFootnote,
                    modifier = Modifier.fillMaxWidth().testTag("chairside.error"),
                )
            }
        }
    }

    // Camera is the confirm button and gallery the dismiss button. The camera action gets both
    // launchers, the permission launcher and the sheet flag.
    if (showSourceSheet.value) {
        AlertDialog(
            onDismissRequest = { showSourceSheet.value = false },
            title = { Text("添加口内照") },
            text = { Text("只拍有问题的牙，一张照片可以记多个问题。") },
            confirmButton = {
                TextButton(
                    onClick = CameraCaptureAction(context, launchCamera, cameraPermissionLauncher, showSourceSheet),
                    modifier = Modifier.testTag("chairside.source.camera"),
                ) { Text("拍照") }
            },
            dismissButton = {
                TextButton(
                    onClick = { showSourceSheet.value = false; PhotoPickerAction(photoPicker)() },
                    modifier = Modifier.testTag("chairside.source.gallery"),
                ) { Text("从相册选择") }
            },
        )
    }
    // Confirming removes the photo through DeletePhotoAction with the state, hints and busy
    // holders. The dialog text warns that findings on the photo go with it.
    pendingDeletePhoto.value?.let { photo ->
        AlertDialog(
            onDismissRequest = { pendingDeletePhoto.value = null },
            title = { Text("删除这张照片？") },
            text = { Text("照片上记的问题会一起删除。") },
            confirmButton = {
                DeletePhotoAction(photo, pendingDeletePhoto, state, photoHints, session, scope, busy, errorMessage)
            },
            dismissButton = { KeepPhotoAction(pendingDeletePhoto) },
        )
    }
    // The dialog names the finding by location and label, falling back to the issue tag when the
    // clinician label is blank.
    pendingDeleteFinding.value?.let { finding ->
        AlertDialog(
            onDismissRequest = { pendingDeleteFinding.value = null },
            title = { Text("删除这条问题？") },
            text = { Text("${finding.displayLocation} · ${finding.clinicianLabel.ifBlank { finding.issueTag }}") },
            confirmButton = {
                DeleteFindingAction(pendingDeleteFinding, state, session, finding, scope, busy, errorMessage)
            },
            dismissButton = { ConfirmPendingFindingAction(pendingDeleteFinding) },
        )
    }
    // Dismissing the dialog and pressing OK both clear the message, which is the only thing that
    // closes this dialog.
    stageConflictMessage.value?.let { message ->
        AlertDialog(
            onDismissRequest = StageConflictClear(stageConflictMessage),
            title = { Text("不能切换牙列阶段") },
            text = { Text(message, modifier = Modifier.testTag("chairside.stage.conflict")) },
            confirmButton = { TextButton(onClick = StageConflictClear(stageConflictMessage)) { Text("知道了") } },
        )
    }
    // The editor needs both a request and loaded state, because it reads tooth options, findings
    // and the stage from the state.
    val request = editorRequest.value
    if (request != null && current != null) {
        Dialog(onDismissRequest = { editorRequest.value = null }) {
            // Saving does not close the dialog by itself: saveFinding clears editorRequest only
            // after the server accepts the change.
            ChairsideFindingEditor(
                state = current,
                request = request,
                saving = busy.value,
                error = editorError.value,
                onDismiss = { editorRequest.value = null },
                onSave = { draft ->
                    saveFinding(scope, session, busy, state, editorError, editorRequest, request, draft)
                },
                modifier = Modifier,
                showHandle = false,
            )
        }
    }
}

// Adds the drafted finding to the photo, or sends what changed on the edited one; the editor closes on success.
private fun saveFinding(
    scope: CoroutineScope,
    session: AppSession,
    busy: MutableState<Boolean>,
    state: MutableState<HopuChairsideStateDTO?>,
    editorError: MutableState<String?>,
    editorRequest: MutableState<ChairsideEditorRequest?>,
    request: ChairsideEditorRequest,
    draft: ChairsideFindingDraft,
) {
    // With no state or a blank record id, nothing is sent and the editor stays open with no
    // message.
    val recordId = state.value?.recordId?.takeIf { it.isNotBlank() } ?: return
    // A null value means the request is for a new finding on request.photoId; otherwise it edits
    // that existing finding.
    val original = request.editing
    scope.launch {
        // The editor receives busy as `saving`, which disables its save button until this
        // finishes.
        busy.value = true
        try {
            // Area findings send no teeth and the area region; tooth findings send the first code
            // as toothCode plus the whole list. For example, tooth mode with codes [11, 12] sends
            // toothCode "11", toothCodes [11, 12] and region "".
            state.value = if (original == null) {
                session.api.addChairsideFinding(
                    recordId,
                    HopuChairsideFindingPayload(
                        photoId = request.photoId,
                        issueTag = draft.issueTag,
                        toothCode = if (draft.area) "" else draft.toothCodes.firstOrNull().orEmpty(),
                        toothCodes = if (draft.area) emptyList() else draft.toothCodes,
                        region = if (draft.area) CHAIRSIDE_SCOPE_AREA else "",
                        treatedThisVisit = draft.treated,
                    ),
                )
            } else {
                // A null change means nothing differs from the original: no request is made, the
                // state is kept and the editor closes. The update payload carries only issueTag,
                // toothCode and treatedThisVisit.
                val change = chairsideFindingChange(original, draft)
                if (change == null) state.value else session.api.updateChairsideFinding(
                    recordId,
                    original.id,
                    HopuChairsideFindingUpdatePayload(change.issueTag, change.toothCode, change.treatedThisVisit),
                )
            }
            // Reached only after success, so a failure keeps the editor open with the user's
            // draft.
            editorError.value = null
            editorRequest.value = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled save ends quietly instead of showing an
            // error.
            throw e
        } catch (e: Throwable) {
            // Failures go to editorError and show inside the editor, not on the page.
            editorError.value = friendlyMessage(e)
        } finally {
            busy.value = false
        }
    }
}

@Composable
private fun ChairsideBottomBar(
    current: HopuChairsideStateDTO,
    task: HopuTaskDTO,
    scope: CoroutineScope,
    session: AppSession,
    onUploaded: () -> Unit,
    busy: MutableState<Boolean>,
    state: MutableState<HopuChairsideStateDTO?>,
    errorMessage: MutableState<String?>,
    submitted: MutableState<Boolean>,
    confirmNoIssue: MutableState<Boolean>,
) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The counts come from the server's effectiveStats, not from counting the findings list
        // here.
        val stats = current.effectiveStats
        Text(
            "已拍 ${current.photos.size} 张 · 记录问题 ${stats.total} 条（牙位 ${stats.teeth} 颗，区域 ${stats.area} 处）",
            color = FullMouthSecondary,
            style = hopuFontFootnote,
            modifier = Modifier.testTag("chairside.stats"),
        )
        // A submitted capture or a confirmed no-issue shows success, and the no-issue wording wins
        // when both hold. Otherwise an empty photo list shows the blocked hint; in every other
        // case there is no status line.
        when {
            submitted.value || current.noIssueConfirmed -> Text(
                if (current.noIssueConfirmed) "已确认本次口内检查没有问题" else "已提交，等待医生核对全口报告",
                color = hopuSuccess,
                style = hopuFontFootnote,
                modifier = Modifier.semantics(properties = SuccessSemantics).testTag("chairside.submit.success"),
            )
            current.photos.isEmpty() -> Text(
                "还没有照片：先拍照或从相册选择；没有问题可以直接确认。",
                color = FullMouthSecondary,
                style = hopuFontFootnote,
                modifier = Modifier
                    .semantics(properties = SubmitBlockedDescription)
                    .testTag("chairside.submit.blocked"),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // "No issue" is offered only while no finding is recorded.
            if (current.findings.isEmpty()) {
                Box(Modifier.testTag("chairside.noissue")) { ConfirmNoIssueAction(confirmNoIssue) }
            }
            Spacer(Modifier.weight(1f))
            // Submit needs at least one photo and no running request. An already submitted capture
            // still leaves it enabled.
            Button(
                onClick = SubmitOnClick(scope, state, session, onUploaded, busy, errorMessage, submitted),
                enabled = current.photos.isNotEmpty() && !busy.value,
                modifier = Modifier.height(46.dp).testTag("chairside.submit"),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = hopuPrimary),
            ) { with(SubmitButtonContent(busy, state)) { invoke() } }
        }
    }
    // Both cancel and dismiss reset the flag through ConfirmNoIssueReset. The confirm action
    // receives the task, session and state holders.
    if (confirmNoIssue.value) {
        AlertDialog(
            onDismissRequest = ConfirmNoIssueReset(confirmNoIssue),
            title = { Text("确认没有问题？") },
            text = { Text("本次口内检查没有发现需要记录的问题，确认后全口报告按「没有问题」生成。") },
            confirmButton = {
                TextButton(
                    onClick = ConfirmNoIssueAction(
                        task,
                        scope,
                        confirmNoIssue,
                        session,
                        onUploaded,
                        busy,
                        state,
                        errorMessage,
                    ),
                    modifier = Modifier.testTag("chairside.noissue.confirm"),
                ) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = ConfirmNoIssueReset(confirmNoIssue)) { Text("取消") } },
        )
    }
}

/** One captured photo with its light quality hint and the findings marked on it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChairsidePhotoCard(
    photo: HopuChairsidePhotoDTO,
    findings: List<HopuChairsideFindingDTO>,
    editable: Boolean,
    onEdit: () -> Unit,
    onShowFinding: (HopuChairsideFindingDTO) -> Unit,
    onRemove: () -> Unit,
    onRemoveFinding: (HopuChairsideFindingDTO) -> Unit,
    hint: String? = null,
) {
    // The test tag uses the photo's sort index, so tags are unique only as long as sort values
    // are.
    Column(
        Modifier
            .fillMaxWidth()
            .background(hopuWarmGray.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag("chairside.photo.${photo.sort}"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Passes a fixed width of 120dp and a height range of 72 to 160dp together with the
            // photo's pixel size.
            val size = FullMouthPhotoSize.box(
                fixedWidth = 120.dp,
                pixelWidth = photo.width,
                pixelHeight = photo.height,
                minHeight = 72.dp,
                maxHeight = 160.dp,
            )
            // Fit shows the whole photo inside the box, letterboxed on the background tint.
            AsyncImage(
                model = photo.imageUrl,
                contentDescription = "口内照",
                modifier = Modifier
                    .size(size)
                    .clip(RoundedCornerShape(8.dp))
                    .background(hopuWarmGray.copy(alpha = 0.15f)),
                contentScale = ContentScale.Fit,
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // sort is zero-based here, so sort 0 is shown as photo 1.
                Text(
                    "第 ${photo.sort + 1} 张",
                    color = hopuInk,
                    style = hopuFontSubheadline,
                    fontWeight = FontWeight.SemiBold,
                )
                // The hint text is inserted into the sentence that suggests a retake.
                if (hint != null) Text(
                    "照片$hint，可以重拍",
                    color = HopuSeverity.Warning.color,
                    style = hopuFontCaption,
                    modifier = Modifier.testTag("chairside.photo.hint"),
                )
                if (findings.isEmpty()) Text("还没有记问题", color = FullMouthSecondary, style = hopuFontCaption)
                // Mark and delete buttons disappear while busy, so the user cannot start a second
                // request.
                if (editable) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TextButton(
                            onClick = onEdit,
                            modifier = Modifier.testTag("chairside.photo.${photo.sort}.mark"),
                        ) { Text("记问题") }
                        TextButton(
                            onClick = onRemove,
                            modifier = Modifier.testTag("chairside.photo.${photo.sort}.delete"),
                        ) { Text("删除照片", color = HopuSeverity.Critical.color) }
                    }
                }
            }
        }
        // Tapping a finding row calls onShowFinding, which the screen uses to open the editor for
        // it. Rows are not clickable while not editable.
        findings.forEach { finding ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = editable) { onShowFinding(finding) }
                    .padding(vertical = 2.dp)
                    .testTag("chairside.finding.${finding.id}"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        finding.displayLocation,
                        color = hopuInk,
                        style = hopuFontFootnote,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Shows the clinician label, or the raw issue tag when the label is blank,
                    // plus a suffix when the finding was treated this visit.
                    Text(
                        finding.clinicianLabel.ifBlank { finding.issueTag } +
                            if (finding.treatedThisVisit) " · 本次已处理" else "",
                        color = FullMouthSecondary,
                        style = hopuFontCaption,
                    )
                }
                if (editable) TextButton(onClick = { onRemoveFinding(finding) }) {
                    Text("删除", color = HopuSeverity.Critical.color, style = hopuFontCaption)
                }
            }
        }
    }
}

/** The dentition stage of this visit's tooth chart: three choices and how the current one was chosen. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChairsideDentitionStageBox(
    stageCode: String,
    source: String,
    age: String,
    enabled: Boolean,
    note: String,
    onStageChanged: (String) -> Unit,
) {
    // The raw code is normalized before comparing, so only a normalized code can match a chip's
    // code.
    val stage = FullMouthDentition.normalize(stageCode)
    Column(
        Modifier
            .fillMaxWidth()
            .background(hopuWarmGray.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag("chairside.stage"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("牙列阶段", color = hopuInk, style = hopuFontSubheadline, fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // STAGES yields code and label pairs, and each pair becomes one chip.
            FullMouthDentition.STAGES.forEach { (code, label) ->
                val selected = code == stage
                // A null pick is dropped, so onStageChanged only receives a real code.
                val action = DentitionStageAction({ picked -> picked?.let(onStageChanged) }, code)
                // The selected chip is not clickable, so choosing the current stage sends nothing.
                // All chips are inert while disabled.
                Text(
                    label,
                    color = if (selected) Color.White else hopuPrimary,
                    style = hopuFontFootnote,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (selected) hopuPrimary else hopuPrimary.copy(alpha = 0.08f))
                        .clickable(enabled = enabled && !selected) { action() }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .testTag("chairside.stage.$code"),
                )
            }
        }
        // The caption is built from the stage, the source of the choice and the patient's age.
        Text(dentitionStageCaption(stage, source, age), color = FullMouthSecondary, style = hopuFontCaption)
        if (note.isNotBlank()) Text(note, color = FullMouthSecondary, style = hopuFontCaption)
    }
}

/**
 * The finding editor of one photo: tooth or area, the teeth from the stage's picker, one issue and
 * whether it was treated this visit. [assessmentMode] hides the treated switch, which a screening
 * outside the clinic has no use for.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChairsideFindingEditor(
    state: HopuChairsideStateDTO,
    request: ChairsideEditorRequest,
    saving: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSave: (ChairsideFindingDraft) -> Unit,
    modifier: Modifier = Modifier,
    showHandle: Boolean = true,
    assessmentMode: Boolean = false,
) {
    val editing = request.editing
    // Every field below is keyed on the request, so opening the editor for another photo or
    // finding starts fresh.
    val mode = remember(request) {
        mutableStateOf(if (editing?.isAreaFinding == true) ChairsideEditorMode.Area else ChairsideEditorMode.Tooth)
    }
    // An edit starts from the original's single toothCode; a new finding starts with no teeth.
    val selected = remember(request) { mutableStateOf(listOfNotNull(editing?.toothCode?.takeIf { it.isNotBlank() })) }
    val issueTag = remember(request) { mutableStateOf(editing?.issueTag.orEmpty()) }
    val treated = remember(request) { mutableStateOf(editing?.treatedThisVisit ?: false) }
    // A new finding opens straight into the tooth grid. An edit first shows the change-teeth
    // button.
    val picking = remember(request) { mutableStateOf(editing == null) }
    val blockedMessage = remember(request) { mutableStateOf<String?>(null) }
    val stage = state.effectiveDentitionStage
    val labels = chairsideToothLabels(state.toothOptions, state.deciduousToothOptions)
    val classes = chairsideToothClasses(state.toothOptions, state.deciduousToothOptions)
    // The edited finding's own id is excluded, so its teeth do not block it.
    val taken = chairsideTakenPositions(state.findings, editing?.id)
    val area = mode.value == ChairsideEditorMode.Area
    Column(
        modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(16.dp))
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .testTag("chairside.editor"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (showHandle) Box(
            Modifier
                .align(Alignment.CenterHorizontally)
                .width(36.dp)
                .height(5.dp)
                .background(hopuHairline, RoundedCornerShape(3.dp)),
        )
        Text(if (editing == null) "记一个问题" else "改这条问题", color = hopuInk, style = hopuFontHeadline)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Switching mode clears the issue tag because tooth and area offer different option
            // lists. The selected teeth are kept.
            listOf(ChairsideEditorMode.Tooth to "牙位问题", ChairsideEditorMode.Area to "区域问题").forEach { (value, label) ->
                EditorChip(label, mode.value == value, "chairside.editor.mode.${value.name.lowercase()}") {
                    mode.value = value
                    issueTag.value = ""
                    blockedMessage.value = null
                }
            }
        }
        if (!area) {
            if (picking.value) {
                // The rows come from the current stage, so a different dentition stage shows a
                // different grid.
                Text(chairsidePickerHint(stage), color = FullMouthSecondary, style = hopuFontCaption)
                chairsideToothPickerLayout(stage).allRows.forEach { row ->
                    Text(row.label, color = FullMouthSecondary, style = hopuFontCaption2)
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        (row.right + listOf<String?>("|") + row.left).forEach { code ->
                            when (code) {
                                // A null code is an empty slot that keeps columns aligned. "|"
                                // draws the divider between the row's right and left halves.
                                null -> Spacer(Modifier.width(34.dp))
                                "|" -> Box(Modifier.width(1.dp).height(28.dp).background(hopuHairline))
                                else -> ToothCell(code, code in selected.value) {
                                    // Removing a tooth is always allowed; only adding is checked.
                                    if (code in selected.value) {
                                        selected.value = selected.value - code
                                    } else {
                                        // A non-null blocker refuses the tooth and explains why
                                        // with the taken positions. A null blocker clears any
                                        // earlier message.
                                        val blocker = chairsidePositionBlocker(code, taken, selected.value)
                                        blockedMessage.value = blocker?.let {
                                            chairsidePositionBlockedMessage(code, it, taken)
                                        }
                                        // An edit holds one tooth, so a tap replaces it, while a
                                        // new finding adds to the list. For example, editing
                                        // ["11"] and tapping 21 gives ["21"]; a new ["11"] and
                                        // tapping 21 gives ["11", "21"].
                                        if (blocker == null) selected.value =
                                            if (editing != null) listOf(code) else selected.value + code
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Outside picking mode the grid is hidden until this button turns picking on.
                TextButton(
                    onClick = ChairsidePickingStart(picking),
                    modifier = Modifier.testTag("chairside.editor.pick"),
                ) { Text("改牙位") }
            }
            blockedMessage.value?.let {
                Text(
                    it,
                    color = HopuSeverity.Critical.color,
                    style = hopuFontFootnote,
                    modifier = Modifier.testTag("chairside.editor.blocked"),
                )
            }
            // Labels come from the state's permanent and deciduous tooth options.
            Text(
                chairsideSelectionSummary(selected.value, labels).ifBlank { "还没有选牙位" },
                color = hopuInk,
                style = hopuFontFootnote,
                modifier = Modifier.testTag("chairside.editor.selection"),
            )
        }
        // Tooth issues are filtered by the classes of the selected teeth. The class comes from the
        // state's options first and otherwise from FullMouthDentition.toothClassOf.
        val options = if (area) chairsideAreaIssueOptions(state.issueTagOptions)
        else chairsideToothIssueOptions(
            state.issueTagOptions,
            selected.value.map { classes[it] ?: FullMouthDentition.toothClassOf(it) },
        )
        // A blank group name draws its options without a header.
        groupedChairsideIssueOptions(options).forEach { (group, items) ->
            if (group.isNotBlank()) Text(group, color = FullMouthSecondary, style = hopuFontCaption2)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items.forEach { option ->
                    EditorChip(
                        option.clinicianLabel.ifBlank { option.code },
                        issueTag.value == option.code,
                        "chairside.editor.issue.${option.code}",
                        ChairsideIssueOptionSelect({ issueTag.value = it }, option),
                    )
                }
            }
        }
        // In assessment mode the switch is hidden, and the draft keeps the starting value: false
        // for new findings, the original's value for edits.
        if (!assessmentMode) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("本次已处理", color = hopuInk, style = hopuFontFootnote, modifier = Modifier.weight(1f))
                Switch(
                    checked = treated.value,
                    onCheckedChange = ChairsideTreatedToggle(treated),
                    modifier = Modifier.testTag("chairside.editor.treated"),
                )
            }
        }
        error?.let {
            Text(it, color = Color.Red, style = hopuFontFootnote, modifier = Modifier.testTag("chairside.editor.error"))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onDismiss, modifier = Modifier.weight(1f)) { Text("取消") }
            // Save needs an issue and, for tooth findings, at least one tooth. Tooth codes are
            // sorted before they go into the draft, and area drafts carry none.
            Button(
                onClick = {
                    onSave(
                        ChairsideFindingDraft(
                            area,
                            if (area) emptyList() else sortedToothCodes(selected.value),
                            issueTag.value,
                            treated.value,
                        ),
                    )
                },
                enabled = !saving && issueTag.value.isNotBlank() && (area || selected.value.isNotEmpty()),
                modifier = Modifier.weight(1f).testTag("chairside.editor.save"),
                colors = ButtonDefaults.buttonColors(containerColor = hopuPrimary),
            ) { Text("保存") }
        }
    }
}

@Composable
private fun EditorChip(label: String, selected: Boolean, tag: String, onClick: () -> Unit) {
    Text(
        label,
        color = if (selected) Color.White else hopuPrimary,
        style = hopuFontFootnote,
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) hopuPrimary else hopuPrimary.copy(alpha = 0.08f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .testTag(tag),
    )
}

@Composable
private fun ToothCell(code: String, selected: Boolean, onClick: () -> Unit) {
    // The cell is fixed at 34 by 28dp, the same width as the empty slots in the grid.
    Box(
        Modifier.size(34.dp, 28.dp).clip(RoundedCornerShape(6.dp))
            .background(if (selected) hopuPrimary else Color.White)
            .border(1.dp, if (selected) hopuPrimary else hopuHairline, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick).testTag("chairside.tooth.$code"),
        contentAlignment = Alignment.Center,
    ) {
        // Unselected deciduous teeth use a deeper gray than permanent teeth, so the two sets are
        // easy to tell apart.
        Text(
            code,
            color = if (selected) Color.White
                else if (FullMouthDentition.isDeciduous(code)) hopuWarmGrayDeep else hopuInk,
            style = hopuFontCaption,
        )
    }
}

/* MARK: - Shared actions and state accessors of the capture page */

/** Runs one capture request: busy while it runs, its answer becomes the state, a failure the error. */
internal fun mutate(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    state: MutableState<HopuChairsideStateDTO?>,
    errorMessage: MutableState<String?>,
    block: suspend () -> HopuChairsideStateDTO,
) {
    // Launched on the screen's scope, so a request still running when the screen leaves is
    // cancelled.
    scope.launch {
        busy.value = true
        try {
            // The error is cleared only after a successful answer, so an older message stays
            // visible while the request runs.
            state.value = block()
            errorMessage.value = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends as cancelled rather than as a shown
            // error.
            throw e
        } catch (e: Throwable) {
            errorMessage.value = friendlyMessage(e)
        } finally {
            busy.value = false
        }
    }
}

/** The server's own message where there is one, else a plain network hint. */
internal fun friendlyMessage(error: Throwable): String = when {
    // An API exception with no message falls back to a generic retry text.
    error is HopuApiException -> error.message ?: "请求失败，请稍后重试"
    // Any IOException counts as a network problem, whatever its own message says.
    error is java.io.IOException -> "网络异常，请检查网络后重试"
    else -> error.message?.takeIf { it.isNotBlank() } ?: "操作失败，请稍后重试"
}

/**
 * Both functions named friendlyMessage compile to static methods taking one Throwable. Without a
 * different JVM name their signatures would clash.
 */
@JvmName("friendlyMessageOf")
internal fun Throwable.friendlyMessage(): String = friendlyMessage(this)

/**
 * Sets the dentition stage; a 409 from the server (recorded teeth the stage has no place for) is a
 * conflict, not an error.
 */
internal fun changeDentitionStage(
    task: HopuTaskDTO,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    state: MutableState<HopuChairsideStateDTO?>,
    session: AppSession,
    errorMessage: MutableState<String?>,
    stageConflictMessage: MutableState<String?>,
    stage: String,
) {
    // Unlike mutate, the outcome is captured first and applied after busy is cleared. A conflict
    // can then go to its own dialog instead of the page error.
    scope.launch {
        busy.value = true
        val change = try {
            // If the state has no record id yet, the capture state is loaded just to get one. A
            // task without a visit flow throws here and ends as Failed.
            val recordId = state.value?.recordId?.takeIf { it.isNotBlank() }
                ?: session.api.chairsideCapture(task.visitFlowId ?: error("任务缺少就诊流程")).recordId
            DentitionStageChange.Changed(session.api.updateChairsideDentitionStage(recordId, stage))
        } catch (e: CancellationException) {
            throw e
        } catch (e: HopuApiException) {
            // Only status 409 becomes a conflict, with the server's message shown in the stage
            // dialog; other API statuses are ordinary failures.
            if (e.statusCode == 409) DentitionStageChange.Conflict(friendlyMessage(e))
            else DentitionStageChange.Failed(e)
        } catch (e: Throwable) {
            DentitionStageChange.Failed(e)
        } finally {
            busy.value = false
        }
        // Only Changed touches the state. A conflict leaves the shown stage and any existing page
        // error as they were.
        when (change) {
            is DentitionStageChange.Changed -> { state.value = change.state; errorMessage.value = null }
            is DentitionStageChange.Conflict -> stageConflictMessage.value = change.message
            is DentitionStageChange.Failed -> errorMessage.value = friendlyMessage(change.error)
        }
    }
}

/**
 * Each of these reads or writes the value of one holder and does nothing else.
 */
internal fun setChairsidePicking(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setChairsideTreated(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setConfirmNoIssue(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun currentChairsideState(state: MutableState<HopuChairsideStateDTO?>): HopuChairsideStateDTO? = state.value
internal fun setChairsideState(state: MutableState<HopuChairsideStateDTO?>, value: HopuChairsideStateDTO) {
    state.value = value
}
internal fun setChairsideErrorMessage(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setStageConflictMessage(state: MutableState<String?>, value: String?) { state.value = value }
internal fun currentCameraFile(state: MutableState<File?>): File? = state.value
internal fun currentPendingReviewFile(state: MutableState<File?>): File? = state.value
