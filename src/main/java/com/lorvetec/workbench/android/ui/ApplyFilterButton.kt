/*
 * Renders a full-width rounded button that runs onDismiss when tapped and shows the matched count
 * through MatchedCountLabel. The button changes no filter state itself.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
private fun ApplyFilterButton(
    onDismiss: () -> Unit,
    matchedCount: Int,
) {
    Button(
        onClick = onDismiss,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .height(44.dp)
            .testTag("assessmentFilter.apply.button"),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = hopuPrimary),
    ) {
        // Button content runs in a RowScope, which is what lets the RowScope extension
        // MatchedCountLabel be called here.
        MatchedCountLabel(matchedCount)
    }
}
