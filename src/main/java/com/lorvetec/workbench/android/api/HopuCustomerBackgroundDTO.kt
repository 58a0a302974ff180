/*
 * Serializable record of three required strings: an id, a category and content.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * With no defaults, decoding fails when any of the three fields is absent.
 */
@Serializable
data class HopuCustomerBackgroundDTO(
    val id: String,
    val category: String,
    val content: String
)
