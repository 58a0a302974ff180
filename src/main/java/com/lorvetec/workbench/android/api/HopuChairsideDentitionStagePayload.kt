/*
 * Wraps a single required stage string, so decoding fails when the stage key is absent.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuChairsideDentitionStagePayload(val stage: String)
