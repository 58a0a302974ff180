/*
 * Builds a multipart/form-data POST from text fields and an optional file part, runs it on the IO
 * dispatcher and decodes the reply into HopuQuickNoteDTO.
 */
package com.lorvetec.workbench.android.api

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

internal suspend inline fun HopuApiClient.postMultipartOptionalFile(
    fields: Map<String, String>,
    file: File?,
    fileFieldName: String,
    contentType: String,
    path: String,
): HopuQuickNoteDTO = withContext(Dispatchers.IO) {
    val bodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
    fields.forEach { (k, v) -> bodyBuilder.addFormDataPart(k, v) }
    // When file is null, the request carries only the text fields. Otherwise the part uses
    // file.name as its filename and contentType as its media type, and toMediaType throws
    // IllegalArgumentException on a malformed value.
    if (file != null) {
        bodyBuilder.addFormDataPart(
            fileFieldName,
            file.name,
            file.asRequestBody(contentType.toMediaType()),
        )
    }
    val req = requestBuilder(path).post(bodyBuilder.build()).build()
    okHttp.newCall(req).await().use { json.decodeFromString(HopuQuickNoteDTO.serializer(), validate(it)) }
}
