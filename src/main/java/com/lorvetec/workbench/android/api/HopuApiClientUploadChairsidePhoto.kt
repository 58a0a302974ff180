/*
 * Uploads raw photo bytes with a PUT straight to the URL the target supplies and returns the
 * validated response text.
 */
package com.lorvetec.workbench.android.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.uploadChairsidePhoto(target: HopuChairsideUploadTargetDTO, bytes: ByteArray): String {
    return withContext(Dispatchers.IO) {
        // The key must match "Content-Type" exactly to override the image/jpeg default.
        val mediaType = target.headers["Content-Type"] ?: "image/jpeg"
        // This is built from a bare Request.Builder instead of requestBuilder, so only
        // target.headers are attached.
        val request = Request.Builder()
            .url(target.uploadUrl)
            .put(bytes.toRequestBody(mediaType.toMediaType()))
            .apply {
                target.headers.forEach { (name, value) ->
                    header(name, value)
                }
            }
            .build()
        okHttp.newCall(request).await().use { response ->
            response.validate()
        }
    }
}
