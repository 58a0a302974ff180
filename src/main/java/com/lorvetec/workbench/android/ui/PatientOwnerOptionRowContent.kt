/*
 * Draws one row of the owner picker: a leading status icon, the option label, and a faded trailing
 * arrow. A selected row swaps the person icon for a check circle and tints it primary instead of
 * warm gray.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class PatientOwnerOptionRowContent(
    private val isSelected: Boolean,
    private val option: String?,
) {
    @Composable
    fun Content() {
                    Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Both icons pass a null content description, so only the label text
                        // describes the row.
                        HopuIcon(
                            icon = if (isSelected) IosSymbols.CheckCircle else IosSymbols.Person,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = if (isSelected) hopuPrimary else hopuWarmGray,
                        )
                        // A null option is the entry for no owner filter and shows the fixed label
                        // instead; the whole label is displayed, not shortened.
                        val initials = (option ?: "全部")
                        // Weight 1 gives the label the leftover width, which keeps the arrow
                        // pinned to the right end.
                        Text(initials, modifier = Modifier.weight(1f), color = hopuInk, style = PatientFilterTextStyle)
                        HopuIcon(IosSymbols.KeyboardArrowRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = hopuWarmGray.copy(alpha = 0.5f))
                    }
                }
}
