/*
 * Builds the inside of one chat bubble: a notification card or plain text, then any confirmation
 * cards, an optional result card and an optional timestamp. It keeps no state of its own and
 * passes callbacks, confirmation statuses and the sending flag straight to the child composables.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetec.workbench.android.api.HopuAssistantConfirmationDTO
import com.lorvetec.workbench.android.api.HopuAssistantMessageDTO

@Composable
internal fun ColumnScope.ChatMessageCardContent(
    isNotification: Boolean,
    message: HopuAssistantMessageDTO,
    onNotificationAction: (HopuAssistantMessageDTO) -> Unit,
    messageText: String,
    isUser: Boolean,
    isSending: Boolean,
    onResolve: (HopuAssistantConfirmationDTO, Boolean) -> Unit,
    confirmationStates: Map<String, String>,
    onOpenPatient: (String) -> Unit,
) {
    // The inner column keeps content 12dp and 9dp from the bubble edge, puts 8dp between children
    // and aligns them to the start.
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A notification message shows a card in place of its text, so messageText is not used for
        // it, and the card's action reports the whole message through onNotificationAction.
        if (isNotification) {
            XiaopuNotificationCardAndroid(
                message = message,
                onAction = onNotificationAction,
            )
        } else {
            // User text uses onPrimary because the user bubble is drawn on a primary-colored
            // background, while assistant text uses hopuInk.
            Text(
                text = messageText,
                color = if (isUser) MaterialTheme.colorScheme.onPrimary else hopuInk,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }
        // The single optional confirmation comes first, then the list, with no removal of
        // duplicates. For example, confirmation A with confirmations [B, C] renders A, B, C, and a
        // null confirmation renders only B, C.
        val confirmations = listOfNotNull(message.confirmation) + message.confirmations
        // The prior status is looked up by actionID, and a null actionID or an unknown key gives a
        // null status. Every card shares isSending, so one send in progress marks every card as
        // resolving.
        confirmations.forEach { confirmation ->
            val existingStatus = confirmation.actionID?.let { confirmationStates[it] }
            ChatConfirmationCard(
                confirmation = confirmation,
                existingStatus = existingStatus,
                isResolving = isSending,
                onResolve = onResolve,
            )
        }
        message.result?.let { result ->
            ChatResultCard(
                result = result,
                onOpenPatient = onOpenPatient,
            )
        }
        // The timestamp spans the full width so that textAlign can place it at the end for user
        // messages and at the start otherwise; on user bubbles it is white at 78% opacity.
        message.createdAt?.let { createdAt ->
            Text(
                text = beijingAssistantTimestamp(createdAt),
                modifier = Modifier.fillMaxWidth(),
                color = if (isUser) Color.White.copy(alpha = 0.78f) else hopuWarmGray,
                style = MaterialTheme.typography.labelSmall,
                textAlign = if (isUser) TextAlign.End else TextAlign.Start,
            )
        }
    }
}
