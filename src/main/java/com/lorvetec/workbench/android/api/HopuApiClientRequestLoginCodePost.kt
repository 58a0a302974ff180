/*
 * Builds a request for the given path and method, optionally with the string map as a JSON body,
 * awaits it, and decodes the reply as a login code response.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun HopuApiClient.requestLoginCodePost(payload: Map<String, String>?, path: String, method: String): HopuCodeRequestResponse {
    val body = payload?.let { json.encodeToString(it).toRequestBody(HopuApiClient.JSON) }
    val request = requestBuilder(path).run {
        when (method) {
            "GET" -> get()
            "POST" -> post(body ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PUT" -> put(body ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PATCH" -> patch(body ?: "{}".toRequestBody(HopuApiClient.JSON))
            else -> error("Unsupported method $method")
        }
    }.build()
    // The response is closed by use once its text is decoded, even when decoding throws.
    okHttp.newCall(request).await().use { response -> return json.decodeFromString(response.validate()) }
}
