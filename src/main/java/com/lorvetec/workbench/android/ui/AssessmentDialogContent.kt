/*
 * Renders the full-screen assessment report dialog as a fixed top bar, a scrollable body and, for
 * schema-2 reports with an API client, a delivery bar. The caller owns every mutable state passed
 * in. The top bar reads activeAction to lock its buttons and sets showArchive, which the delivery
 * bar receives and clears through its callback. Schema-2 reports show the generated report
 * document, whose actions get the PDF state, scope, context and error holder. Any other schema
 * version shows a notice asking the user to edit the assessment instead.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import kotlinx.coroutines.CoroutineScope
import java.io.File

@Composable
internal fun AssessmentDialogContent(
    dto: HopuOralAssessmentDTO,
    api: HopuApiClient?,
    showArchive: MutableState<Boolean>,
    fromSpotlight: Boolean,
    onDismiss: () -> Unit,
    activeAction: MutableState<String?>,
    pdfLoading: MutableState<Boolean>,
    pdfScope: CoroutineScope,
    actionError: MutableState<String?>,
    pdfContext: Context,
    pdfFile: MutableState<File?>,
) {
    // The safe-drawing and navigation-bar insets keep the top bar and delivery bar clear of system
    // bars and cutouts.
    Column(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).navigationBarsPadding()
    ) {
        Box(
            Modifier.fillMaxWidth().height(54.dp).background(Color.White).padding(horizontal = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The back button's test tag depends on whether the dialog was opened from the
            // spotlight. Both the back and more buttons are enabled only while activeAction is
            // null, so neither can be used while an action is running.
            HopuTopBackButton(onDismiss, Modifier.align(Alignment.CenterStart).testTag(if (fromSpotlight) "siteAssessment.spotlight.detail.close" else "assessment.detail.back.button"), activeAction.value == null)
            Text("评估报告", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = AssessmentInk)
            IconButton(onClick = { showArchive.value = true }, modifier = Modifier.align(Alignment.CenterEnd).testTag("siteAssessment.detail.more.button"), enabled = activeAction.value == null) { AssessmentMoreIcon() }
        }
        // weight(1f) gives the body all the height the top bar and delivery bar leave. For schema
        // 2 the body is capped at 720dp, centred, with no horizontal padding or gradient. Other
        // versions span the full width with a gradient and 16dp side padding.
        Column(
            Modifier.weight(1f).widthIn(max = if (dto.schemaVersion == 2) 720.dp else Dp.Infinity).fillMaxWidth().align(Alignment.CenterHorizontally)
                .then(if (dto.schemaVersion == 2) Modifier else Modifier.background(Brush.verticalGradient(listOf(Color.White, AssessmentPage, AssessmentAccent.copy(alpha = 0.12f)))))
                .verticalScroll(rememberScrollState()).padding(horizontal = if (dto.schemaVersion == 2) 0.dp else 16.dp).padding(top = 6.dp, bottom = 72.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // For schema 2, if the adapter yields no preview, the elvis branch shows the loading
            // text in place of the report.
            if (dto.schemaVersion != 2) Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).padding(18.dp).testTag("assessment.legacy.notice"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("历史报告", style = MaterialTheme.typography.titleMedium)
                Text("请在列表中编辑这份评估，补录问题后查看新版报告。", style = MaterialTheme.typography.bodyMedium, color = AssessmentSecondaryText)
            } else AssessmentReportAdapter.preview(dto)?.let { preview ->
                FullMouthReportDocument(preview, standalone = true, recordNote = dto.report?.recordNote.orEmpty(), summaryText = dto.report?.summary.orEmpty()) { reportActions(pdfLoading, api, pdfScope, dto, actionError, pdfContext, pdfFile) }
            } ?: Text("正在加载报告", style = hopuFontFootnote)
            // A set actionError is shown in error colour below the report or notice, inside the
            // scrolling area.
            actionError.value?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error) }
        }
        // The bar gets the current showArchive value, and its callback sets it back to false.
        if (dto.schemaVersion == 2 && api != null) AssessmentDeliveryBar(dto, api, showArchive.value) { showArchive.value = false }
    }
}
