/*
 * Posts a multipart form of text fields plus an optional file to the API and decodes the reply
 * into HopuMediaAssetDTO, doing the work on the IO dispatcher.
 */
package com.lorvetec.workbench.android.api

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

internal suspend fun HopuApiClient.uploadMedia(
    path: String,
    fields: Map<String, String>,
    file: File?,
    fileFieldName: String,
    contentType: String
): HopuMediaAssetDTO {
    return withContext(Dispatchers.IO) {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .apply {
                // Text parts are added in the map's iteration order, before the file part.
                fields.forEach { (name, value) ->
                    addFormDataPart(name, value)
                }
                // With a null file the form carries only the text fields, and contentType is never
                // parsed.
                file?.let {
                    addFormDataPart(
                        fileFieldName,
                        it.name,
                        it.asRequestBody(contentType.toMediaType())
                    )
                }
            }
            .build()
        val request = requestBuilder(path)
            .post(body)
            .build()
        okHttp.newCall(request).await().use { response ->
            val raw = response.validate()
            json.decodeFromString<HopuMediaAssetDTO>(raw)
        }
    }
}
