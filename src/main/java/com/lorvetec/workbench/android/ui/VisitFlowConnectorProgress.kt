/*
 * Two-state enum marking a flow connector as either reached or pending.
 */
package com.lorvetec.workbench.android.ui

enum class VisitFlowConnectorProgress {
    Reached,
    Pending,
}
