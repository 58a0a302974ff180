package com.lorvetec.workbench.android.api

import java.io.File
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

internal suspend fun HopuApiClient.postPhoneRecordingSegmentToOSS(
    issue: HopuPhoneRecordingDirectUploadIssueDTO,
    file: File
) {
    // A missing or blank host fails with IOException before any upload starts.
    val hostUrl = issue.host?.takeIf { it.isNotBlank() } ?: throw IOException("OSS 上传地址缺失")
    val requiredFormFields = issue.requiredFormFields ?: throw IOException("OSS 上传表单缺失")
    val multipart = MultipartBody.Builder()
        .setType(MultipartBody.FORM).apply {
            // Every issued form field is added before the file part, which is always last.
            requiredFormFields.forEach { (key, value) -> addFormDataPart(key, value) }
            addFormDataPart(
                "file",
                file.name,
                file.asRequestBody((requiredFormFields["Content-Type"] ?: "audio/mp4").toMediaType())
            )
        }
        .build()

    // Sent straight to the issued host rather than through requestBuilder.
    val request = Request.Builder()
        .url(hostUrl)
        .post(multipart)
        .build()

    // On success the body is never read and the function returns Unit.
    okHttp.newCall(request).await().use { response ->
        if (!response.isSuccessful) {
            val body = response.body?.string().orEmpty()
            // OSS reports failures as XML; take the error code from its <Code> element
            val code = Regex("<Code>([^<]+)</Code>").find(body)?.groupValues?.getOrNull(1)
            // A body without <Code>, such as a 403 with plain text, gives a null ossCode and
            // a detail built from the status.
            throw HopuOssPostException(
                statusCode = response.code,
                ossCode = code,
                message = code ?: "OSS 上传失败（${response.code}）"
            )
        }
    }
}
