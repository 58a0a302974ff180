/*
 * Posts text fields as a multipart form, attaching the file only when one is given, then decodes
 * the validated response into T; unlike postMultipart, it can send text parts alone.
 */
package com.lorvetec.workbench.android.api

import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import kotlinx.serialization.serializer

internal suspend inline fun <reified T> HopuApiClient.postMultipartOptionalFile(
    fields: Map<String, String>,
    file: File?,
    fileFieldName: String,
    contentType: String,
    path: String
): T {
    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM).apply {
            fields.forEach { (name, value) ->
                addFormDataPart(name, value)
            }
            // With a null file, contentType goes unused; if fields is also empty, build throws
            // IllegalStateException, since OkHttp needs at least one part.
            if (file != null) {
                addFormDataPart(
                    fileFieldName,
                    file.name,
                    file.asRequestBody(contentType.toMediaType())
                )
            }
        }
        .build()
    val request = requestBuilder(path).post(body).build()
    okHttp.newCall(request).await().use { response ->
        val payload = response.validate()
        return json.decodeFromString(serializer<T>(), payload)
    }
}
