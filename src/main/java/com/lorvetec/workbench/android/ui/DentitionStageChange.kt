/*
 * Models the outcome of a dentition stage change: the new chairside state, a conflict message, or
 * the thrown error.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuChairsideStateDTO

sealed interface DentitionStageChange {

    data class Changed(val state: HopuChairsideStateDTO) : DentitionStageChange

    data class Conflict(val message: String) : DentitionStageChange

    data class Failed(val error: Throwable) : DentitionStageChange

}
