/*
 * Sends an assessment-report call with a string map as its JSON body and decodes the reply into a
 * HopuAssessmentSendResultDTO, using the same build, send and decode steps as the other request
 * functions here.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun sendAssessmentReportRequest(
    client: HopuApiClient,
    body: Map<String, String>?,
    path: String,
    method: String,
): HopuAssessmentSendResultDTO {
    val requestBody = body?.let {
        client.json.encodeToString(MapSerializer(String.serializer(), String.serializer()), it)
            .toRequestBody(HopuApiClient.JSON)
    }
    val builder = client.requestBuilder(path)
    // PUT, POST and PATCH need a body, so a null map is sent as the empty JSON object {}, while
    // GET sends no body at all.
    val request = when (method) {
        "GET" -> builder.get()
        "PUT" -> builder.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "POST" -> builder.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        else -> throw IllegalStateException("Unsupported method $method")
    }.build()
    return client.await(client.okHttp.newCall(request)).use { response ->
        client.json.decodeFromString(HopuAssessmentSendResultDTO.serializer(), client.validate(response))
    }
}
