/*
 * Renders a button that fetches a preview PDF for the given assessment report, saves it to a temp
 * file in the app cache, and publishes that file through shared state. The loading flag disables
 * the button and swaps its label, and failures become error messages rather than exceptions.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun PdfPreviewButton(
    api: HopuApiClient?,
    pdfScope: CoroutineScope,
    report: HopuOralAssessmentDTO,
    pdfContext: Context,
    pdfLoadingState: MutableState<Boolean>,
    actionErrorState: MutableState<String?>,
    pdfFileState: MutableState<File?>
) {
    TextButton(onClick = click@{
        val client = api
        // With no API client, it reports an error at once and launches no work.
        if (client == null) {
            writeActionError(actionErrorState, "报告 PDF 暂不可用，请重试")
            return@click
        }
        pdfScope.launch {
            // Any earlier error is cleared before the request, so a stale message does not stay on
            // screen.
            writePdfLoading(pdfLoadingState, true); writeActionError(actionErrorState, null)
            try {
                val bytes = client.chairsideReportPreviewPdf(report.id, true)
                // Creating and writing the file run on the IO dispatcher, off the scope's own
                // dispatcher.
                val file = withContext(Dispatchers.IO) {
                    // Each click creates a new, uniquely named file in the cache directory.
                    val output = File.createTempFile("assessment-preview-", ".pdf", pdfContext.cacheDir)
                    output.writeBytes(bytes)
                    output
                }
                writePdfFile(pdfFileState, file)
            } catch (_: Exception) {
                // A failure in either the fetch or the file write gives the same message, and the
                // file state keeps its old value.
                writeActionError(actionErrorState, "报告 PDF 打开失败，请重试")
            } finally {
                // Loading is reset in finally, so the button is enabled again after both success
                // and failure.
                writePdfLoading(pdfLoadingState, false)
            }
        }
    }, modifier = Modifier.testTag("assessment.report.pdf"), enabled = !readPdfLoading(pdfLoadingState)) {
        Text(if (readPdfLoading(pdfLoadingState)) "正在生成 PDF…" else "查看 PDF 版报告", color = hopuPrimary)
    }
}
