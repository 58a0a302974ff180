/*
 * Sends an oral-assessment authorization payload as JSON to a fixed path and decodes the reply as
 * an oral assessment object. The caller fixes the path and verb at construction, and invoke
 * suspends while awaiting the shared client's call.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.encodeToString
import okhttp3.RequestBody.Companion.toRequestBody

public class AuthorizeOralAssessmentPost(
    private val body: HopuOralAssessmentAuthorizeDTO?,
    private val client: HopuApiClient,
    private val path: String,
    private val method: String,
) {
    public suspend operator fun invoke(): HopuOralAssessmentDTO {
        // A null payload skips serialization; POST, PATCH and PUT then send "{}", while GET sends
        // no body.
        val requestBody = body?.run {
            client.json.encodeToString<HopuOralAssessmentAuthorizeDTO>(this).toRequestBody(HopuApiClient.JSON)
        }
        val request = client.requestBuilder(path)
            .run {
                when (method) {
                    "GET" -> get()
                    "POST" -> post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                    "PATCH" -> patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                    "PUT" -> put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                    else -> error("Unsupported method $method")
                }
            }
            .build()
        val response = with(client) { okHttp.newCall(request).await() }
        response.use {
            val body = client.validate(it)
            return client.json.decodeFromString<HopuOralAssessmentDTO>(body)
        }
    }
}
