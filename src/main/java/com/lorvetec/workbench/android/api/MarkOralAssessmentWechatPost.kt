/*
 * Sends one request about an oral assessment and decodes the reply. The body, if any, is encoded
 * with the client's Json, and the method string picks the verb. The call is then awaited, checked
 * by client.validate, and its text decoded as HopuOralAssessmentDTO.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody.Companion.toRequestBody

internal class MarkOralAssessmentWechatPost(
    private val body: HopuOralAssessmentWechatDTO?,
    private val client: HopuApiClient,
    private val path: String,
    private val method: String
) {
    suspend operator fun invoke(): HopuOralAssessmentDTO {
        // A null body leaves this null. GET then ignores it, while the other verbs fall back to an
        // empty JSON object.
        val requestBody = body?.let {
            val json = client.json
            val encoded = json.encodeToString(HopuOralAssessmentWechatDTO.serializer(), it)
            encoded.toRequestBody(HopuApiClient.JSON)
        }
        val request = client.requestBuilder(path)
            .apply {
                when (method) {
                    "GET" -> get()
                    "POST" -> post(requestBody ?: HopuApiClient.JSON.let { mediaType -> "{}".toRequestBody(mediaType) })
                    "PATCH" -> patch(requestBody ?: HopuApiClient.JSON.let { mediaType -> "{}".toRequestBody(mediaType) })
                    "PUT" -> put(requestBody ?: HopuApiClient.JSON.let { mediaType -> "{}".toRequestBody(mediaType) })
                    else -> error("Unsupported method $method")
                }
            }
            .build()
        client.await(client.okHttp.newCall(request)).use { response ->
            val text = client.validate(response)
            return client.json.decodeFromString(HopuOralAssessmentDTO.serializer(), text)
        }
    }
}
