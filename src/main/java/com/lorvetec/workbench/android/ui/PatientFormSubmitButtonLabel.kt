/*
 * Renders the submit button caption in semibold on top of the form's text style.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.PatientFormSubmitButtonLabel(
    submitText: String,
    formTextStyle: TextStyle,
) {
    // The explicit fontWeight argument wins over any weight set in formTextStyle.
    Text(
        submitText,
        fontWeight = FontWeight.SemiBold,
        style = formTextStyle,
    )
}
