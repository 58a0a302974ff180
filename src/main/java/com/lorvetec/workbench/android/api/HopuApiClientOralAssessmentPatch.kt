/*
 * Encodes the optional oral-assessment write body as JSON, builds a request to path with the verb
 * given by method, awaits the call and returns the reply decoded as an oral-assessment DTO.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.patchOralAssessment(
    body: HopuOralAssessmentWriteDTO?,
    path: String,
    method: String,
): HopuOralAssessmentDTO {
    // Encoding runs before the verb is chosen, so it happens even when method is GET, where the
    // encoded body is never sent.
    val rb: RequestBody? = body?.let { json.encodeToString(it).toRequestBody(HopuApiClient.JSON) }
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
        return json.decodeFromString<HopuOralAssessmentDTO>(text)
    }
}
