/*
 * Lists the outcomes for a message pushed over the socket.
 */
package com.lorvetec.workbench.android.ui

enum class AssistantCursorAction {
    Ignore,
    Append,
    Pull,
}
