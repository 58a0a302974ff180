package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Alert = Color(0xFFC23B3B)

@Composable
private fun FollowupNoteField(
    value: String,
    onChange: (String) -> Unit,
) {
    Box(
        // 备注输入框
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .background(hopuFollowupInset)
            .border(1.dp, hopuFollowupHairline, RoundedCornerShape(9.dp))
            .testTag("followupPlan.feedback.note")
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // The hint shares the Box with the field and is drawn first, so the text field sits on top
        // and still gets input. The hint shows only while the note is empty.
        if (value.isEmpty()) {
            Text("补充一句（选填）：患者原话、要注意的事…", color = hopuWarmGrayLight, fontSize = 12.5.sp)
        }
        // The field keeps no text of its own. The caller must store each onChange value and pass
        // it back as value.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = hopuInk, fontSize = 12.5.sp),
            cursorBrush = SolidColor(hopuPrimary),
        )
    }
}

/**
 * When enabled is false, only clicks are blocked. The chip looks the same.
 */
@Composable
internal fun FollowupChoiceChip(
    label: String,
    dashed: Boolean,
    alert: Boolean,
    selected: Boolean,
    enabled: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    // 选中 = 主色；alert = 微警示；其余 = 细描边。
    val borderColor = when {
        // Selected wins over alert. This colour only reaches the solid border, because a dashed,
        // unselected chip always uses the hairline colour.
        selected -> hopuPrimary
        alert -> Alert.copy(alpha = 0.25f)
        else -> hopuFollowupHairline
    }
    // Order matters here: clip comes before background and clickable, so the fill and the press
    // ripple stay inside the circle. Padding comes after clickable, so the padded area also takes
    // taps.
    val modifier = Modifier
        .clip(CircleShape)
        .testTag(tag)
        .background(if (selected) hopuPrimary.copy(alpha = 0.08f) else hopuCard)
        .then(
            // dashed 且未选中时用虚线描边，否则实线描边。
            if (dashed && !selected) Modifier.dashedBorder(radius = 50.dp, color = hopuFollowupHairline)
            else Modifier.border(1.dp, borderColor, CircleShape),
        )
        .clickable(enabled = enabled, onClick = onClick)
        .padding(horizontal = 11.dp, vertical = 6.dp)
    Box(modifier) {
        Text(
            label,
            color = when {
                selected -> hopuPrimary
                alert -> Alert
                dashed -> hopuWarmGrayDeep
                else -> hopuWarmGrayDeep
            },
            fontSize = 12.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
