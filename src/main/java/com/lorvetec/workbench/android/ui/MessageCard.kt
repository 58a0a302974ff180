/*
 * Renders a chat message preview as an icon, a speaker label and at most two lines of content,
 * placing these three children directly into the caller's layout.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetec.workbench.android.R
import com.lorvetec.workbench.android.api.HopuAssistantMessageDTO

/**
 * Holds one message. Invoking it emits its children without wrapping them, so the caller's column
 * decides their spacing and alignment.
 */
internal class MessageCard(
    private val message: HopuAssistantMessageDTO,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Role is compared to the exact string "user". Any other role, including an unexpected
        // one, gets the sparkles icon and the other label.
        Image(
            painter = painterResource(
                if (message.role == "user") R.drawable.menu_sf_person_crop_circle else R.drawable.menu_sf_sparkles,
            ),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            colorFilter = ColorFilter.tint(hopuWarmGray),
        )
        Text(
            text = if (message.role == "user") "我" else "小普",
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Long content is cut at two lines with an ellipsis, which keeps each preview's height
        // bounded.
        Text(
            text = message.content,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
