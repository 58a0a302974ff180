/*
 * Serializes an optional external sync run request to JSON, sends it to the path with the chosen
 * method, and decodes the reply into an external sync job.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun HopuApiClient.runVisitFlowExternalSyncPost(payload: HopuExternalSyncRunRequest?, path: String, method: String): HopuExternalSyncJobDTO {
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
    // decodeFromString infers its target type from the function's declared return type, so
    // changing that type changes what is parsed.
    okHttp.newCall(request).await().use { response -> return json.decodeFromString(response.validate()) }
}
