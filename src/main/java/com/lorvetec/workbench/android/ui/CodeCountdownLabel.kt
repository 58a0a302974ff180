/*
 * Builds the text for the verification-code button from two shared state holders: the sending
 * label while a send is running, the remaining seconds while the countdown is positive, and the
 * request prompt otherwise, centered in whatever space the caller gives it.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
private fun CodeCountdownLabel(isSendingCode: MutableState<Boolean>, codeCountdown: MutableIntState) {
    // Sending wins over the countdown, so sending with a countdown of 42 still shows the sending
    // label, while a countdown of 0 falls through to the prompt.
    val text = when {
        isSendingCode.value -> "发送中"
        codeCountdown.intValue > 0 -> "${codeCountdown.intValue}秒"
        else -> "获取验证码"
    }
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = hopuPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 18.sp
        )
    }
}
