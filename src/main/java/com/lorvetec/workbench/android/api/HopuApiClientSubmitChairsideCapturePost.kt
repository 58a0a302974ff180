/*
 * Sends a JSON request whose verb comes from the method string and turns the validated response
 * text into R with the client's json instance.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.RequestBody.Companion.toRequestBody

// Methods that need a body fall back to an empty JSON object when none is given.
internal suspend inline fun <reified B, reified R> HopuApiClient.submitChairsideCapturePost(body: B?, path: String, method: String): R {
  val requestBody = body?.let { json.encodeToString<B>(it).toRequestBody(HopuApiClient.JSON) }
  // Only the exact strings GET, PUT, POST and PATCH are accepted, and GET ignores the encoded
  // body.
  val request = requestBuilder(path).let { b -> when (method) { "GET" -> b.get(); "PUT" -> b.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON)); "POST" -> b.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON));
  "PATCH" -> b.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON)); else -> error("Unsupported method $method") } }.build()
  // Decoding happens inside use, so the response is released even if decodeFromString throws.
  return await(okHttp.newCall(request)).use { response -> json.decodeFromString<R>(validate(response)) }
}
