package com.lorvetec.workbench.android.api

import java.io.IOException

/** 携带状态码、OSS 错误码与提示信息。 */
class HopuOssPostException(
    val statusCode: Int,
    val ossCode: String?,
    override val message: String,
) : IOException(message)
