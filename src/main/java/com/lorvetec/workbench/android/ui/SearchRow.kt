/*
 * Draws a search bar made of a magnifier icon, a single-line text field and, while there is text,
 * a clear button. The row holds no state of its own: the text arrives as searchText, and every
 * edit or clear leaves through onSearchChange. The caller must therefore store the new value and
 * recompose with it, or the field will not change. The hint decoration and the clear action are
 * both built from these same two values.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetec.workbench.android.R

internal class SearchRow(
    private val searchText: String,
    private val onSearchChange: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.menu_sf_magnifyingglass),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                colorFilter = ColorFilter.tint(hopuWarmGray),
            )
            // Weight 1 gives the field all the width the icons leave free, which pushes the clear
            // button to the end of the row.
            BasicTextField(
                value = searchText,
                onValueChange = onSearchChange,
                modifier = Modifier
                    .weight(1f)
                    .testTag("sideMenu.search.field"),
                textStyle = MaterialTheme.typography.bodyMedium.copy(
                    color = hopuInk,
                    fontSize = 14.sp,
                    lineHeight = 18.sp,
                ),
                singleLine = true,
                decorationBox = SearchFieldDecoration(searchText = searchText),
            )
            // The clear button only shows while there is something to clear.
            if (searchText.isNotBlank()) {
                // Clicking sends an empty string to onSearchChange. Once the caller passes that
                // empty value back, the button disappears.
                Image(
                    painter = painterResource(R.drawable.menu_sf_xmark_circle_fill),
                    contentDescription = "清除搜索",
                    modifier = Modifier
                        .size(18.dp)
                        .clickable(onClick = ClearSearchAction(onSearchChange = onSearchChange))
                        .testTag("sideMenu.search.clear.button"),
                    colorFilter = ColorFilter.tint(hopuWarmGray),
                )
            }
        }
    }
}

// Shows the hint while the field is empty, with the typed text drawn over it.
internal fun SearchFieldDecoration(
    searchText: String,
): @Composable (@Composable () -> Unit) -> Unit = { innerTextField ->
    Box(contentAlignment = Alignment.CenterStart) {
        // The hint checks isEmpty while the clear button checks isNotBlank. Whitespace-only text
        // therefore hides the hint and also shows no clear button.
        if (searchText.isEmpty()) Text("搜索聊天记录", color = hopuWarmGray, fontSize = 14.sp)
        // BasicTextField needs innerTextField called once for the editable text and cursor to
        // appear. Calling it after the hint draws the text on top.
        innerTextField()
    }
}

/**
 * Clears the field through the row's existing change callback, so no separate clear callback is
 * needed.
 */
internal class ClearSearchAction(private val onSearchChange: (String) -> Unit) : () -> Unit {
    override fun invoke() = onSearchChange("")
}
