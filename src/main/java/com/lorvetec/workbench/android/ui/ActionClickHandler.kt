/*
 * Adapts a button click to a no-argument callback that hands onAction the result of withAction
 * applied to the stored message and the action's action value.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuAssistantMessageDTO

internal class ActionClickHandler(
    private val onAction: (HopuAssistantMessageDTO) -> Unit,
    private val message: HopuAssistantMessageDTO,
    private val action: XiaopuCardAction,
) : () -> Unit {
    override operator fun invoke() {
        onAction(withAction(message, action.action))
    }
}
