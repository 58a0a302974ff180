/*
 * Draws a centered, small gray footer for the list with the board's count of patients who have no
 * assigned doctor and so are counted under no doctor. The count is read from current, the board
 * passed in when this object was built.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.lorvetec.workbench.android.api.HopuMonthlyBoardDTO

internal class UnassignedPatientsFooter(
    private val current: HopuMonthlyBoardDTO,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            "另有 ${current.unassignedPatients} 位患者没指派医生，不算任何医生",
            modifier = Modifier.fillMaxWidth(),
            color = hopuWarmGray,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
        )
    }
}
