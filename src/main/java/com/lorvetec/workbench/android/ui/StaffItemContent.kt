/*
 * Wraps the staff card body in a flat, white, bordered Card that serves as one lazy-list item. Its
 * five state holders are passed unchanged to a fresh StaffCardColumnContent on each composition.
 * They are passed by position, so the constructor order of both classes has to match.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuStaffDTO
import com.lorvetec.workbench.android.session.AppSession

internal class StaffItemContent(
    private val showCreate: MutableState<Boolean>,
    private val staff: MutableState<List<HopuStaffDTO>>,
    private val session: AppSession,
    private val selected: MutableState<HopuStaffDTO?>,
    private val pendingDelete: MutableState<HopuStaffDTO?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // With zero elevation the card casts no shadow, and the 1dp hairline border alone outlines
        // it.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            border = BorderStroke(1.dp, hopuHairline),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            content = {
                StaffCardColumnContent(showCreate, staff, session, selected, pendingDelete).invoke(this)
            },
        )
    }
}
