/*
 * Sends a string map as JSON using the caller's method and path, and reads the reply back as a map
 * of string keys to booleans.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun HopuApiClient.resetPasswordPost(payload: Map<String, String>?, path: String, method: String): Map<String, Boolean> {
    // A null payload leaves body null, so the body-carrying methods below send an empty JSON
    // object instead.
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
    okHttp.newCall(request).await().use { response -> return json.decodeFromString(response.validate()) }
}
