/*
 * Issues one HTTP call for the given path and method, with an optional string map as payload, and
 * decodes the validated response text into a visit flow object.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun HopuApiClient.restartVisitFlowPost(payload: Map<String, String>?, path: String, method: String): HopuVisitFlowDTO {
    val body = payload?.let { json.encodeToString(it).toRequestBody(HopuApiClient.JSON) }
    val request = requestBuilder(path).run {
        // Method names are matched case-sensitively, so a lowercase "post" throws rather than
        // posting.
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
