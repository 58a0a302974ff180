/*
 * Builds a controlled search box: it shows value and reports edits through onValueChange. Typing
 * and clearing only show up once the caller stores the new string. A row holds a magnifier, the
 * text area, and a clear icon that appears only while value is non-empty.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A rounded one-line search field with a magnifier and, once something is typed, a clear button tagged [clearTag]. */
@Composable
internal fun HopuSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    clearTag: String? = null,
) {
    // The background and the border share one shape, so both follow the same 14dp corners.
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier
            .fillMaxWidth()
            .height(46.dp)
            .background(hopuFieldBackground, shape)
            .border(1.dp, hopuHairline, shape)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        HopuIcon(IosSymbols.Search, null, Modifier.size(16.dp), tint = hopuWarmGray)
        // weight(1f) gives the text area all the width left after the icons, so when the clear
        // icon appears it narrows the field rather than widening the row.
        Box(Modifier.weight(1f)) {
            // The placeholder is drawn first and the borderless BasicTextField lies over it in the
            // same Box. The hint therefore shows behind the caret and disappears at the first
            // character typed.
            if (value.isEmpty()) Text(placeholder, color = hopuWarmGray, fontSize = 15.sp, maxLines = 1)
            BasicTextField(
                value,
                onValueChange,
                Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = TextStyle(color = hopuInk, fontSize = 15.sp),
            )
        }
        if (value.isNotEmpty()) {
            // A tap sends an empty string through onValueChange. The test tag is added only when
            // clearTag is non-null.
            HopuIcon(
                IosSymbols.Cancel,
                "清除",
                Modifier
                    .size(18.dp)
                    .clickable { onValueChange("") }
                    .then(clearTag?.let { Modifier.testTag(it) } ?: Modifier),
                tint = hopuWarmGrayLight,
            )
        }
    }
}
