package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A tappable tile with a title, a value, an icon and an optional chevron.
@Composable
private fun PatientStatTile(
    title: String,
    value: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    aliasTag: String? = null,
    icon: Int = IosSymbols.Group,
    showsChevron: Boolean = false,
    onClick: () -> Unit,
) {
    // The fixed 66 dp height follows the caller's modifier, so a size set by the caller constrains
    // it first. A selected tile gets a 10% primary fill.
    Surface(
        onClick = onClick,
        modifier = modifier.height(66.dp),
        shape = RoundedCornerShape(10.dp),
        color = if (selected) hopuPrimary.copy(alpha = 0.10f) else Color.Transparent,
    ) {
        Box(Modifier.fillMaxSize()) {
            // Optional overlay that only carries the test tag.
            aliasTag?.let {
                // matchParentSize sizes this overlay to the tile without changing the Box's own
                // size, so the tag spans the whole tile. Declared before the Row, it is drawn
                // beneath the content.
                Box(
                    Modifier
                        .matchParentSize()
                        .testTag(it),
                )
            }
            Row(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When selected, the badge fill is 12% primary, a little stronger than the 10%
                // tile fill, so it stays visible against it.
                HopuIconBadge(
                    icon = icon,
                    tint = if (selected) hopuPrimary else hopuWarmGray,
                    background = if (selected) hopuPrimary.copy(alpha = 0.12f) else hopuSystemFill,
                )
                Spacer(Modifier.width(13.dp))
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Text(
                            text = title,
                            fontSize = 12.sp,
                            color = if (selected) hopuPrimary else hopuWarmGray,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The chevron uses the same selection tint as the title, so the two read
                        // as one label.
                        if (showsChevron) {
                            HopuIcon(
                                IosSymbols.KeyboardArrowDown,
                                null,
                                tint = if (selected) hopuPrimary else hopuWarmGray,
                                modifier = Modifier.size(12.dp),
                            )
                        }
                    }
                    // When unselected, the value uses ink rather than warm gray, so it stays more
                    // prominent than the title.
                    Text(
                        text = value,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (selected) hopuPrimary else hopuInk,
                    )
                }
            }
        }
    }
}
