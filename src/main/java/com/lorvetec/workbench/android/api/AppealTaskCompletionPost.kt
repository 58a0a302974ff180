/*
 * Submits a task-completion appeal payload, if present, as JSON to a fixed path and decodes the
 * server's reply into a task object. Building, sending and decoding follow the same sequence as
 * the other request classes in this package.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.encodeToString
import okhttp3.RequestBody.Companion.toRequestBody

public class AppealTaskCompletionPost(
    private val body: HopuTaskCompletionAppealPayload?,
    private val client: HopuApiClient,
    private val path: String,
    private val method: String,
) {
    public suspend operator fun invoke(): HopuTaskDTO {
        val requestBody = body?.run {
            client.json.encodeToString<HopuTaskCompletionAppealPayload>(this).toRequestBody(HopuApiClient.JSON)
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
        // use closes the response even when validation or decoding throws, so it is released on
        // every path.
        response.use {
            val body = client.validate(it)
            return client.json.decodeFromString<HopuTaskDTO>(body)
        }
    }
}
