/*
 * Builds a JSON request, sends it through the client's OkHttp instance and decodes the validated
 * reply, with body and result types fixed by the caller's reified type arguments.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.serializer
import okhttp3.RequestBody.Companion.toRequestBody

private suspend inline fun <reified B : Any, reified T : Any> HopuApiClient.putRequest(body: B?, path: String, method: String): T {
    // Serializers come from the client's module, so contextual types registered there also work; a
    // null body stays null.
    val requestBody = body?.let { json.encodeToString(json.serializersModule.serializer<B>(), it).toRequestBody(HopuApiClient.JSON) }
    val request = requestBuilder(path)
        .run {
            // Matching is case-sensitive; any other method string throws before a call is made.
            when (method) {
                "GET" -> get()
                "PUT" -> put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                "POST" -> post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                "PATCH" -> patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                else -> throw IllegalStateException("Unsupported method $method")
            }
        }
        .build()
    return okHttp.newCall(request).await().use { response ->
        val raw = response.validate()
        json.decodeFromString(json.serializersModule.serializer<T>(), raw)
    }
}
