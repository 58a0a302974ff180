/*
 * Generic form of the JSON request helpers: it encodes an optional body of type B and decodes the
 * reply as T. Both use serializers looked up at run time from bodyType and resultType. The verb
 * comes from the method string, not from the class name.
 */
package com.lorvetec.workbench.android.api

import kotlin.reflect.KType
import kotlinx.serialization.serializer
import okhttp3.RequestBody.Companion.toRequestBody

internal class PatchExecute<B : Any, T : Any>(
    private val body: B?,
    private val client: HopuApiClient,
    private val path: String,
    private val method: String,
    // Types of the request body and the decoded response, looked up in the client's serializers module
    private val bodyType: KType,
    private val resultType: KType
) {
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(): T {
        val requestBody = body?.let {
            val json = client.json
            // If bodyType has no serializer in the module, this throws a SerializationException
            // before the request is built.
            val encoded = json.encodeToString(json.serializersModule.serializer(bodyType), it)
            encoded.toRequestBody(HopuApiClient.JSON)
        }
        val request = client.requestBuilder(path)
            .apply {
                // For GET, a non-null body is still encoded above but left out of the request. The
                // other verbs send "{}" when body is null.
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
            return client.json.decodeFromString(client.json.serializersModule.serializer(resultType), text) as T
        }
    }
}
