/*
 * Builds one HTTP request from a path and method name, sends it, and decodes the response text
 * into a follow-up reopen result.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun HopuApiClient.reopenFollowupItemPost(payload: Map<String, String>?, path: String, method: String): HopuFollowupReopenResultDTO {
    val body = payload?.let { json.encodeToString(it).toRequestBody(HopuApiClient.JSON) }
    val request = requestBuilder(path).run {
        // GET drops the payload; POST, PUT and PATCH send "{}" when it is null; any other name
        // throws IllegalStateException.
        when (method) {
            "GET" -> get()
            "POST" -> post(body ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PUT" -> put(body ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PATCH" -> patch(body ?: "{}".toRequestBody(HopuApiClient.JSON))
            else -> error("Unsupported method $method")
        }
    }.build()
    okHttp.newCall(request).await().use { response -> return json.decodeFromString(response.validate()) }
}
