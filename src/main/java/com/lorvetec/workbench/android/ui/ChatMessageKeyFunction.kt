/*
 * Exposes chatMessageKey as a single function object that maps an index and a message to a key.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuAssistantMessageDTO

private object ChatMessageKeyFunction : (Int, HopuAssistantMessageDTO) -> Any {
    override fun invoke(index: Int, message: HopuAssistantMessageDTO): Any = chatMessageKey(index, message)
}
