/*
 * Serializable holder for one quote string, which falls back to its default when the input omits
 * it.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupValueQuoteDTO(val quote: String = "")
