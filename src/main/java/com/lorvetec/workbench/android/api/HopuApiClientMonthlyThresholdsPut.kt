/*
 * Serializes the optional update body to JSON, sends it to path with the verb named by method, and
 * decodes the reply as a monthly-thresholds DTO.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.putMonthlyThresholds(
    body: HopuMonthlyThresholdsUpdateBody?,
    path: String,
    method: String,
): HopuMonthlyThresholdsDTO {
    val rb: RequestBody? = body?.let { json.encodeToString(it).toRequestBody(HopuApiClient.JSON) }
    // Verbs match case-sensitively, so "put" falls to error() and throws before any call is made.
    // A null body with PUT, POST or PATCH sends "{}", while GET sends no body.
    val req = requestBuilder(path).let { b ->
        when (method) {
            "GET" -> b.get()
            "PUT" -> b.put(rb ?: "{}".toRequestBody(HopuApiClient.JSON))
            "POST" -> b.post(rb ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PATCH" -> b.patch(rb ?: "{}".toRequestBody(HopuApiClient.JSON))
            else -> error("Unsupported method $method")
        }
    }.build()
    okHttp.newCall(req).await().use { response ->
        val text = response.validate()
        return json.decodeFromString<HopuMonthlyThresholdsDTO>(text)
    }
}
