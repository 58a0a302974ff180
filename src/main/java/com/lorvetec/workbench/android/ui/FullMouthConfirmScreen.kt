/*
 * Builds the full-mouth report confirmation flow in Compose, plus a helper that opens a report PDF
 * in an external viewer. FullMouthPage is a full-screen dialog shell with a centred title bar, a
 * content area that fills the remaining height, and an optional pinned bottom bar.
 * FullMouthConfirmScreen runs its loads in order: it fetches the capture state first, because that
 * supplies the record id; then it fetches the checklist for that record; then it polls while the
 * summary status is "generating". From that data it derives a tooth map and findings grouped by
 * photo, and after an alert dialog it submits a "confirmed" transit. The `busy` flag is shared by
 * the close path and the confirm button, so neither can be used while a submission is in flight.
 * openPdfPreview caches the fetched PDF bytes in a file and hands them to a viewer through
 * FileProvider, returning an empty string on success or a user-facing message on failure.
 */
package com.lorvetec.workbench.android.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuChairsideChecklistDTO
import com.lorvetec.workbench.android.api.HopuChairsideStateDTO
import com.lorvetec.workbench.android.api.HopuChairsideTransitDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max

// 本页二级文字色。
val FullMouthSecondary = hopuIosSecondaryLabel

// 取 Compose 导航栏 inset 与宿主 Activity 窗口导航栏 inset 中较大的一个。
@Composable
fun rememberHostBottomInset(): Dp {
    val density = LocalDensity.current
    val view = LocalView.current
    val navBottom = WindowInsets.navigationBars.getBottom(density)
    // Keyed only on the view, so the host window's inset is read once per view; later inset
    // changes reach the result only through the Compose half.
    val hostNavBottom = remember(view) {
        var context = view.context
        // Unwraps the ContextWrapper chain until it reaches an Activity; if none is found, the
        // window is null and this half falls back to 0.
        while (context is ContextWrapper && context !is Activity) {
            context = context.baseContext
        }
        val window = (context as? Activity)?.window
        val root = window?.decorView?.let { ViewCompat.getRootWindowInsets(it) }
        // The result is in pixels; it is 0 when the decor view has no root insets yet, for example
        // when it is not attached.
        root?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0
    }
    // Both values are pixels, so the max is taken before converting; e.g. 48 px vs 63 px at
    // density 2.625 gives 63 / 2.625 = 24 dp.
    return with(density) { max(navBottom, hostNavBottom).toDp() }
}

/**
 * 报告类页面的全屏承载。
 */
@Composable
fun FullMouthPage(
    title: String,
    testTag: String,
    onClose: () -> Unit,
    closeEnabled: Boolean = true,
    showCloseButton: Boolean = true,
    trailing: (@Composable BoxScope.() -> Unit)? = null,
    bottomBar: (@Composable () -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    // Back presses and outside taps reach onClose only while closeEnabled is true, matching the
    // disabled close button, so the page cannot be dismissed mid-submission.
    Dialog(
        onDismissRequest = {
            if (closeEnabled) onClose()
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Called with the same white as the Surface below, inside the dialog's content.
        HopuFullScreenDialogWindowChrome(Color.White)
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .testTag(testTag),
            color = Color.White,
        ) {
            // The dialog has decorFitsSystemWindows = false, so content would draw under the
            // status bar; the safe-drawing top inset pushes the whole column down by that amount.
            val safeTop = WindowInsets.safeDrawing.asPaddingValues().calculateTopPadding()
            // Column 把页面分成"标题栏 + 内容区（weight 1f）+ 固定底栏"。
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = safeTop),
            ) {
                // CenterEnd puts the close button and trailing content at the right edge, while
                // the title overrides this with its own Center alignment.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    Text(
                        text = title,
                        modifier = Modifier.align(Alignment.Center),
                        color = hopuInk,
                        style = hopuFontHeadline,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Hiding the button does not make the page undismissable; dialog dismissal
                    // still calls onClose whenever closeEnabled is true.
                    if (showCloseButton) {
                        TextButton(
                            onClick = onClose,
                            enabled = closeEnabled,
                            modifier = Modifier.testTag("$testTag.close"),
                            contentPadding = PaddingValues(horizontal = 10.dp),
                        ) {
                            Text(
                                text = "关闭",
                                color = if (closeEnabled) FullMouthSecondary else FullMouthSecondary.copy(alpha = 0.45f),
                                style = hopuFontSubheadline,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                    // Trailing content shares the CenterEnd slot with the close button, so both
                    // land at the same right-hand position.
                    trailing?.invoke(this)
                }
                // Hairline separator under the title bar, drawn at 6% black.
                HorizontalDivider(color = Color.Black.copy(alpha = 0.06f))
                // weight(1f) gives the content all height left after the title bar and bottom bar,
                // which keeps the bottom bar pinned to the foot of the page.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                ) {
                    // Runs in this Box's BoxScope, so callers can align children inside the
                    // content area.
                    content()
                }
                // The separator is drawn only when a bar is supplied, so pages without a bar end
                // directly with content.
                bottomBar?.let { bar ->
                    HorizontalDivider(color = Color.Black.copy(alpha = 0.06f))
                    // The bar is given only the width the Column allows; any inset padding is the
                    // bar's own responsibility.
                    bar()
                }
            }
        }
    }
}

/**
 * 全口报告核对页：数字面板、牙位图、各牙位结论（照片 + 分析 + 处理标记）、
 * 确认按钮与报告预览入口。
 */
@Composable
fun FullMouthConfirmScreen(
    session: AppSession,
    task: HopuTaskDTO,
    onDismiss: () -> Unit,
    onConfirmed: () -> Unit,
) {
    // Scope used only by the confirm dialog's submit action, so the request is tied to this
    // composition.
    val scope = rememberCoroutineScope()
    // An empty string means "no record yet"; the checklist fetch, the confirm button and the PDF
    // preview all test for a blank value.
    var recordId by remember(task.id) { mutableStateOf("") }
    // Stays null until the checklist fetch succeeds, so every derived value below must handle
    // null.
    var checklist by remember(task.id) { mutableStateOf<HopuChairsideChecklistDTO?>(null) }
    var capture by remember(task.id) { mutableStateOf<HopuChairsideStateDTO?>(null) }
    // The data states above and this one are keyed on task.id and reset when the task changes;
    // busy, errorMessage and confirmVisible are not keyed and carry over.
    var loading by remember(task.id) { mutableStateOf(true) }
    // True only while the confirm transit request runs; it disables closing, disables the confirm
    // button and shows the spinner.
    var busy by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Set only by the confirm button; the request itself is sent from the dialog.
    var confirmVisible by remember { mutableStateOf(false) }
    // 核对页内的报告预览
    var showReportPreview by remember { mutableStateOf(false) }

    /* MARK: - 加载 */

    LaunchedEffect(task.id) {
        // Without a visit flow id no request is made; the error appears once loading is false and
        // the bottom bar is shown.
        val visitFlowId = task.visitFlowId ?: run {
            errorMessage = "任务缺少就诊流程，无法核对报告"
            loading = false
            return@LaunchedEffect
        }
        // If the capture fetch fails, recordId stays blank, so the checklist fetch below is
        // skipped and the confirm button stays disabled.
        runCatching {
            val captureValue = session.api.chairsideCapture(visitFlowId)
            capture = captureValue
            // The record id comes only from the capture, which is why the capture must load before
            // the checklist.
            recordId = captureValue.recordId
        }.onFailure { errorMessage = it.message ?: "采集内容加载失败" }
        // A second failure here overwrites any earlier error message, so only the last one is
        // shown.
        if (recordId.isNotBlank()) {
            runCatching {
                checklist = session.api.chairsideConfirmChecklist(recordId)
            }.onFailure { errorMessage = it.message ?: "核对清单加载失败" }
        }
        // Cleared before polling starts, so the page renders while the summary is still generating
        // and the progress hint is visible.
        loading = false
        // 医生结论生成中：每 3 秒重新拉取清单，最多 40 次，出错即停止。
        var retries = 0
        // Polls for at most 40 × 3 s = 120 s. If the status is still "generating" after that,
        // polling stops and the confirm button stays disabled.
        while (checklist?.summaryStatus == "generating" && retries < 40) {
            // The wait comes before each fetch, so the first re-fetch happens 3 s after the
            // initial checklist load.
            delay(3000)
            runCatching {
                checklist = session.api.chairsideConfirmChecklist(recordId)
            }.onFailure { return@LaunchedEffect }
            retries++
        }
    }

    /* MARK: - 派生 */

    val signingOption = checklist?.signingDoctor ?: checklist?.signingDoctorOptions?.firstOrNull()
    // Empty when no doctor option exists, so the button label then reads with empty parentheses.
    val signingName = signingOption?.name ?: ""
    // Drives only the progress hint; the button checks the same condition inline.
    val summaryGenerating = checklist?.summaryStatus == "generating"
    // Tied to busy alone, so closing stays possible while loading or polling.
    val closeEnabled = !busy

    /* MARK: - 视图 */

    FullMouthPage(
        title = "核对全口报告",
        testTag = "fullmouth.confirm.screen",
        onClose = onDismiss,
        closeEnabled = closeEnabled,
        showCloseButton = false,
        trailing = null,
        bottomBar = if (loading) null else ({
            // 底部主按钮栏
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White.copy(alpha = 0.92f))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The bottom bar is omitted while loading, so load errors become visible only
                // after loading is set to false.
                errorMessage?.let {
                    Text(
                        text = it,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.Red.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
                            .padding(10.dp)
                            .testTag("fullmouth.confirm.error"),
                        color = Color.Red,
                        style = hopuFontFootnote,
                    )
                }
                // 医生结论生成中时显示提示。
                if (summaryGenerating) {
                    // The spinner here is only a visual hint; polling runs in the LaunchedEffect
                    // whatever is shown.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("fullmouth.confirm.summary.generating"),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(12.dp),
                            color = FullMouthSecondary,
                            strokeWidth = 1.5.dp,
                        )
                        Text(
                            text = "小普正在生成医生结论，请稍候",
                            color = FullMouthSecondary,
                            style = hopuFontFootnote,
                        )
                    }
                }
                // The signing doctor is taken first from signingDoctor and then from the first
                // signingDoctorOptions entry; this message appears only when both are absent.
                if (signingOption == null) {
                    Text(
                        text = "本次就诊未指派医生，请先在就诊流程里指派后再核对",
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("fullmouth.confirm.doctor.missing"),
                        color = FullMouthSecondary,
                        style = hopuFontFootnote,
                    )
                }
                // Tapping only opens the confirmation dialog. Enabling needs a doctor, a non-blank
                // record id, no submission in flight and a summary that is not generating.
                Button(
                    onClick = { confirmVisible = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .testTag("fullmouth.confirm.button")
                        .semantics { contentDescription = "fullmouth.confirm.button" },
                    enabled = signingOption != null && recordId.isNotBlank() && !busy && checklist?.summaryStatus != "generating",
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = hopuPrimary,
                        contentColor = Color.White,
                        disabledContainerColor = hopuPrimary.copy(alpha = 0.42f),
                        disabledContentColor = Color.White.copy(alpha = 0.68f),
                    ),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The spinner sits beside the label while submitting, and the button is
                        // disabled at the same time.
                        if (busy) {
                            CircularProgressIndicator(
                                color = Color.White.copy(alpha = 0.85f),
                                strokeWidth = 2.dp,
                                modifier = Modifier.size(13.dp),
                            )
                        }
                        // The label repeats the signing doctor's name so the signer is visible
                        // before confirming.
                        Text(text = "核对全口报告（$signingName）")
                    }
                }
            }
        }),
    ) {
        // The whole content area is a centred spinner until the capture and checklist attempts
        // finish, whether they succeed or fail.
        if (loading) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = FullMouthSecondary)
            }
        } else {
            // Scroll is applied before padding, so the 16 dp padding scrolls with the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = "请医生核对照片、牙位与问题；有误请回到采集页直接修改。",
                    color = FullMouthSecondary,
                    style = hopuFontFootnote,
                )
                // Stat cards are shown only when the capture loaded; on failure they are omitted
                // without a placeholder.
                capture?.let {
                    FullMouthStatCards(stats = it.effectiveStats, testTag = "fullmouth.confirm.numbers")
                }
                // 牙位图：由可报告的牙位 finding 派生；只在本次处理过的牙位单独标出。
                val findings = capture?.findings ?: emptyList()
                // Only reportable, tooth-specific findings with a non-blank tooth code go into the
                // map; area findings still appear in the list below.
                val reportableTeeth = findings.filter { it.reportable && !it.isAreaFinding && it.toothCode.isNotBlank() }
                val codes = reportableTeeth.map { it.toothCode }.toSet()
                // These codes come from findings not treated this visit; a code here overrides a
                // treated mark for the same tooth.
                val addressedCodes = reportableTeeth.filter { !it.treatedThisVisit }.map { it.toothCode }.toSet()
                val treatedCodes = reportableTeeth.filter { it.treatedThisVisit }.map { it.toothCode }.toSet()
                // Example: tooth 16 has one treated and one untreated finding, so it is in both
                // sets and is excluded; tooth 21 has only a treated finding, so it stays in
                // treatedOnly.
                val treatedOnly = treatedCodes - addressedCodes
                // Falls back to "permanent" when the capture is missing or gives no stage.
                val stage = capture?.effectiveDentitionStage ?: "permanent"
                Column(
                    modifier = Modifier.fillMaxWidth().testTag("fullmouth.confirm.toothmap"),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        text = "本次记录的牙位（${FullMouthDentition.label(stage)}）",
                        color = FullMouthSecondary,
                        style = hopuFontCaption,
                    )
                    // markedTeeth covers every reportable tooth, and treatedTeeth is its subset
                    // treated this visit with no open finding.
                    FullMouthToothChart(markedTeeth = codes, treatedTeeth = treatedOnly, dentitionStage = stage)
                }
                // 各牙位结论：按 finding 的首张照片分组；左照片，右分析。
                val photos = checklist?.photos ?: emptyList()
                // Photos come from the checklist, so if the checklist failed every group shows the
                // "无照片" placeholder.
                val photoById = photos.associateBy { it.id }
                // groupBy keeps first-occurrence order, and all findings without photos fall into
                // one group keyed by the empty string.
                val items = findings.groupBy { it.photoIds.firstOrNull() ?: "" }.values.toList()
                // The group index is used in test tags, so tags shift whenever the grouping order
                // changes.
                items.forEachIndexed { idx, group ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(hopuWarmGray.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                            .padding(12.dp)
                            .testTag("fullmouth.confirm.item.$idx"),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // groupBy never yields empty lists, so first() is always defined; the
                        // group's photos are taken from its first finding only.
                        val firstFinding = group.first()
                        // Drops ids that have no entry in the checklist's photos and photos whose
                        // URL is null or blank.
                        val groupPhotos = firstFinding.photoIds
                            .mapNotNull { id -> photoById[id] }
                            .filter { !it.imageUrl.isNullOrBlank() }
                        // A fixed 108 dp placeholder keeps the analysis column aligned even when
                        // no photos are available.
                        if (groupPhotos.isEmpty()) {
                            Box(
                                modifier = Modifier
                                    .size(108.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(hopuWarmGray.copy(alpha = 0.12f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(text = "无照片", color = FullMouthSecondary, style = hopuFontCaption2)
                            }
                        } else {
                            Column(
                                modifier = Modifier.testTag("fullmouth.confirm.photos.$idx"),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // At most two photos are drawn per group; each box has a fixed 108
                                // dp width and a height bounded by the given minimum and maximum.
                                groupPhotos.take(2).forEach { p ->
                                    val ps = FullMouthPhotoSize.box(
                                        fixedWidth = 108.dp, pixelWidth = p.width, pixelHeight = p.height,
                                        minHeight = 56.dp, maxHeight = 144.dp,
                                    )
                                    // ContentScale.Fit shows the whole image inside the computed
                                    // box without cropping.
                                    AsyncImage(
                                        model = ImageRequest.Builder(LocalContext.current)
                                            .data(p.imageUrl).crossfade(true).build(),
                                        contentDescription = "口内照",
                                        modifier = Modifier
                                            .size(ps)
                                            .clip(RoundedCornerShape(8.dp))
                                            .background(hopuWarmGray.copy(alpha = 0.15f)),
                                        contentScale = ContentScale.Fit,
                                    )
                                }
                                // Counts the photos left out; e.g. 5 usable photos shows two
                                // images and "+3 张".
                                if (groupPhotos.size > 2) {
                                    Text(text = "+${groupPhotos.size - 2} 张", color = FullMouthSecondary, style = hopuFontCaption2)
                                }
                            }
                        }
                        // 右：每条 finding 的牙位与标签，本次已处理的另加标记。
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Every finding in the group is listed, even though only the first
                            // finding's photos are shown.
                            group.forEach { f ->
                                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                    Text(
                                        text = f.displayLocation,
                                        color = hopuInk,
                                        style = hopuFontSubheadline,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    Text(text = f.clinicianLabel, color = FullMouthSecondary, style = hopuFontCaption)
                                    // Only findings treated this visit get the green marker.
                                    if (f.treatedThisVisit) {
                                        Text(text = "本次已处理", color = hopuSuccess, style = hopuFontCaption2)
                                    }
                                }
                            }
                        }
                    }
                }
                // Opens the preview without any check; a blank recordId is passed through as it
                // is.
                TextButton(
                    onClick = { showReportPreview = true },
                    modifier = Modifier.testTag("fullmouth.confirm.preview.button"),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
                ) {
                    Text(
                        text = "核对报告",
                        color = hopuPrimary,
                        style = hopuFontHeadline,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }

    // 报告预览
    if (showReportPreview) {
        // Drawn after the page so it appears above it; closing it only clears the flag.
        FullMouthReportPreviewScreen(
            recordId = recordId,
            session = session,
            onDismiss = { showReportPreview = false },
        )
    }

    if (confirmVisible) {
        // Dismissing the dialog or pressing cancel only hides it and sends nothing.
        AlertDialog(
            onDismissRequest = { confirmVisible = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmVisible = false
                        scope.launch {
                            // Set before the request so the button and close path are disabled for
                            // its whole duration.
                            busy = true
                            // Clears any earlier load or submit error so only this attempt's
                            // outcome is shown.
                            errorMessage = null
                            runCatching {
                                // onConfirmed is called only on success; the page stays open with
                                // an error message on failure.
                                session.api.chairsideConfirmTransit(recordId, HopuChairsideTransitDTO(behavior = "confirmed"))
                            }.onSuccess { onConfirmed() }
                                .onFailure { errorMessage = it.message ?: "提交确认失败，请重试" }
                            // Reset after both success and failure so the button becomes usable
                            // again.
                            busy = false
                        }
                    },
                ) { Text(text = "确认") }
            },
            dismissButton = {
                TextButton(onClick = { confirmVisible = false }) { Text(text = "取消") }
            },
            title = { Text(text = "核对全口报告") },
            text = {
                Text(
                    text = "将以本次就诊医生「$signingName」的名义确认本次全口报告，确认后立即生成并进入发送队列。"
                )
            },
        )
    }
}

/**
 * 拉取报告 PDF → 写入本地缓存 → FileProvider → ACTION_VIEW 交给系统 PDF 阅览器。
 * 返回空串表示已打开，否则返回错误提示。
 */
suspend fun openPdfPreview(
    context: Context,
    api: HopuApiClient,
    recordId: String,
    assessment: Boolean = false,
): String {
    // A blank record id returns a message at once, without any network call.
    if (recordId.isBlank()) return "还没有可预览的报告"
    // Every exception from the fetch, file write, URI lookup or activity start becomes a returned
    // message rather than a throw.
    return runCatching {
        val bytes = api.chairsideReportPreviewPdf(recordId, assessment)
        // mkdirs runs on every call, and its result is ignored.
        val dir = File(context.cacheDir, "full-mouth-preview").apply { mkdirs() }
        // One file per record id, so repeated previews of the same record overwrite the same file.
        val file = File(dir, "full-mouth-preview-$recordId.pdf")
        file.writeBytes(bytes)
        // The authority is built from the package name and must match a FileProvider declared
        // under that authority, or getUriForFile throws and the generic failure message is
        // returned.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        // The read-URI grant lets the viewer open the cached file, and NEW_TASK allows starting
        // from a non-Activity context; with no PDF viewer installed, ActivityNotFoundException
        // maps to its own message.
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.fold(
        onSuccess = { "" },
        onFailure = {
            if (it is ActivityNotFoundException) {
                "没有找到可以打开 PDF 的应用"
            } else {
                "报告 PDF 打开失败：${it.message ?: "网络异常"}"
            }
        },
    )
}
