/*
 * Sends an optional monthly consultation leave update body to a caller-given path with the chosen
 * HTTP method, then decodes the validated response text as a leave result DTO.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.updateMonthlyConsultationLeave(
        body: HopuMonthlyConsultationLeaveUpdateBody?,
        path: String,
        method: String,
): HopuMonthlyConsultationLeaveResultDTO {
    // A null body means no payload, so a GET carries nothing and the write methods fall back to
    // "{}".
    val payload =
            body?.let { value ->
                json.encodeToString(HopuMonthlyConsultationLeaveUpdateBody.serializer(), value)
                        .toRequestBody(HopuApiClient.JSON)
            }
    // Method matching is exact and case-sensitive, and unsupported values throw
    // IllegalStateException before the call.
    val requestBuilder = requestBuilder(path)
    // Write methods without a body send an empty JSON object.
    val request =
            when (method) {
                "GET" -> requestBuilder.get()
                "POST" -> requestBuilder.post(payload ?: "{}".toRequestBody(HopuApiClient.JSON))
                "PUT" -> requestBuilder.put(payload ?: "{}".toRequestBody(HopuApiClient.JSON))
                "PATCH" -> requestBuilder.patch(payload ?: "{}".toRequestBody(HopuApiClient.JSON))
                else -> error("Unsupported method $method")
            }
    // use closes the response both on success and when decoding fails.
    okHttp.newCall(request.build()).await().use { response ->
        return json.decodeFromString(
                HopuMonthlyConsultationLeaveResultDTO.serializer(),
                response.validate(),
        )
    }
}
