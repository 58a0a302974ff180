/*
 * Sends an oral assessment payload to path with the caller's HTTP method and decodes the response
 * as HopuOralAssessmentDTO.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.postOralAssessment(
    body: HopuOralAssessmentWriteDTO?,
    path: String,
    method: String,
): HopuOralAssessmentDTO {
    // A null body yields null here, which the when below replaces with {} for writing methods and
    // drops for GET.
    val requestBody = body?.let { json.encodeToString(HopuOralAssessmentWriteDTO.serializer(), it).toRequestBody(HopuApiClient.JSON) }
    val builder = requestBuilder(path)
    val request =
        when (method) {
            "GET" -> builder.get()
            "POST" -> builder.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PUT" -> builder.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            else -> error("Unsupported method $method")
        }.build()
    // use closes the response after decoding, also when validate or decodeFromString throws.
    return okHttp.newCall(request).await().use { response ->
        json.decodeFromString(HopuOralAssessmentDTO.serializer(), response.validate())
    }
}
