/*
 * Renders a full-height owner picker: a bold header, a scrollable list of label/owner pairs, and a
 * status row under the list for loading or a retryable error. All state lives with the caller,
 * which supplies the rows, the current selection and the load status. Taps go back through
 * onSelect, with the row's owner value (which may be null), and through onRetry. A row shows a
 * check mark when its owner equals selectedOwner. While loading, the progress row replaces the
 * error row.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Stateless: each pair is the label to show and the owner value passed to onSelect. If several
 * rows share one owner value, all of them show the check mark.
 */
@Composable
internal fun TaskOwnerSelectionContent(
    rows: List<Pair<String, String?>>,
    selectedOwner: String?,
    isLoading: Boolean,
    loadError: String?,
    onSelect: (String?) -> Unit,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "选择相关人",
            modifier = Modifier.fillMaxWidth().height(54.dp).padding(horizontal = 18.dp).wrapContentHeight(
                Alignment.CenterVertically,
            ),
            style = hopuFontSettingsContent,
            fontWeight = FontWeight.Bold,
            color = hopuInk,
        )
        HorizontalDivider(color = hopuHairline)
        // weight(1f) gives the list whatever height the header and status row leave, so the status
        // row stays pinned below the list and never scrolls away.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f).testTag("task.owner.options"),
            contentPadding = PaddingValues(bottom = 12.dp),
        ) {
            // The index is ignored and no key is given, so item identity follows list position.
            // Two fixed labels get stable test tags, and any other label is embedded in its tag,
            // so duplicate labels produce duplicate tags.
            itemsIndexed(rows) { _, (label, owner) ->
                val testTag = when (label) {
                    "全部" -> "task.owner.option.all"
                    "本人" -> "task.owner.option.self"
                    else -> "task.owner.option.$label"
                }
                // Zero content padding lets the inner Row's 18dp inset line the label up with the
                // header text.
                TextButton(
                    onClick = { onSelect(owner) },
                    modifier = Modifier.fillMaxWidth().height(48.dp).testTag(testTag),
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) lets a long label shrink and end in an ellipsis, which keeps
                        // room for the spacer and the check icon.
                        Text(
                            label,
                            style = hopuFontButton,
                            color = hopuInk,
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.width(8.dp))
                        // Plain equality, so a null owner matches a null selectedOwner: with both
                        // null, that row shows the check.
                        if (owner == selectedOwner) {
                            Icon(
                                imageVector = Icons.Outlined.Check,
                                contentDescription = null,
                                tint = hopuPrimary,
                            )
                        }
                    }
                }
                // The divider starts at the same 18dp inset as the label text.
                HorizontalDivider(modifier = Modifier.padding(start = 18.dp), color = hopuHairline)
            }
        }
        // Loading/error row sits below the list.
        if (isLoading) {
            // This branch wins over the error branch, so a set loadError stays hidden until
            // isLoading becomes false.
            Row(
                modifier = Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = hopuPrimary)
                Text("正在加载负责人…", style = hopuFontCaption, color = hopuWarmGray)
            }
        } else if (loadError != null) {
            // Reached only when not loading and loadError is non-null. The caller's error text is
            // shown followed by a fixed retry suffix, and tapping anywhere on the full-width row
            // calls onRetry.
            TextButton(
                onClick = onRetry,
                modifier = Modifier.fillMaxWidth().height(44.dp).testTag("task.owner.retry"),
            ) {
                Text("$loadError，点击重试", style = hopuFontCaption, color = hopuPrimary)
            }
        }
    }
}
