/*
 * Fills the confirm button's row with an optional spinner and a semibold label naming the doctor.
 * Because invoke reads the shared busy state, the row recomposes when the confirmation request
 * starts and when it ends.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private class ConfirmButtonLabel(private val doctorName: String, private val busy: MutableState<Boolean>) :
    @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(buttonScope: RowScope) {
        // Small spinner in front of the label while the confirmation request runs
        if (busy.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            // The gap is added only together with the spinner, so the idle label has no leading
            // space.
            Spacer(Modifier.width(8.dp))
        }
        // A name that is empty or only whitespace falls back to the generic doctor label instead
        // of leaving a bare suffix.
        val buttonText = if (doctorName.isBlank()) "医生已核对" else "${doctorName}已核对"
        Text(buttonText, fontWeight = FontWeight.SemiBold, style = hopuFontBody)
    }
}
