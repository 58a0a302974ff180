/*
 * Renders the owner-picker sheet inside a BoxWithConstraints. It estimates the content height from
 * the row count and the loading or error state, then caps that height against the box's maxHeight.
 * It then draws a white rounded Surface holding TaskOwnerSelectionContent, passing through the
 * loading flag, error, rows, retry and select callbacks and current selection unchanged.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

internal class TaskOwnerSelectionDialogContent(
    private val isLoading: Boolean,
    private val loadError: String?,
    private val rows: List<Pair<String, String?>>,
    private val onRetry: () -> Unit,
    private val onSelect: (String?) -> Unit,
    private val selectedOwner: String?,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) {
        // Fit header, rows and status line, but never exceed 520dp or 68% of the available height.
        val bottomSpace = if (isLoading || loadError != null) 44.dp else 0.dp
        val rowsSpace = (rows.size * 49).dp
        val contentHeight = 55.dp + rowsSpace + bottomSpace
        // For 3 rows with no status line, the content is 55 + 147 + 0 = 202dp, plus 12dp = 214dp.
        // With maxHeight 600dp the cap is min(520, 408) = 408dp, so the sheet is 214dp tall.
        val sheetHeight = minOf(contentHeight + 12.dp, minOf(520.dp, scope.maxHeight * 0.68f))
        androidx.compose.material3.Surface(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 360.dp)
                .height(sheetHeight)
                .testTag("task.owner.dialog"),
            shape = RoundedCornerShape(18.dp),
            color = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 12.dp,
        ) {
            TaskOwnerSelectionContent(
                isLoading = isLoading,
                loadError = loadError,
                onRetry = onRetry,
                rows = rows,
                onSelect = onSelect,
                selectedOwner = selectedOwner,
            )
        }
    }
}
