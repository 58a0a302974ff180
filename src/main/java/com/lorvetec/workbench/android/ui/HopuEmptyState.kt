/*
 * Shows a centred placeholder column of an icon, a bold title and an optional hint, stacked 8dp
 * apart.
 */
package com.lorvetec.workbench.android.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** An empty list's placeholder: a symbol, a title and an optional hint. */
@Composable
internal fun HopuEmptyState(
    @DrawableRes systemName: Int,
    title: String,
    detail: String?,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, followed by full width and 36dp/24dp padding, so this
    // padding lies inside whatever the caller set.
    Column(
        modifier.fillMaxWidth().padding(vertical = 36.dp, horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        HopuIcon(systemName, null, Modifier.size(34.dp), tint = hopuWarmGrayLight)
        Text(title, color = hopuInk, style = hopuFontSubheadline, fontWeight = FontWeight.SemiBold)
        // A null detail emits nothing, so spacedBy adds no extra gap and the column ends at the
        // title. Centre alignment keeps a wrapped hint balanced.
        detail?.let { Text(it, color = hopuWarmGray, style = hopuFontFootnote, textAlign = TextAlign.Center) }
    }
}
