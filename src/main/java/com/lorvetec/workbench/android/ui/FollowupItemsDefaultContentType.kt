package com.lorvetec.workbench.android.ui

/** items 的默认 contentType（恒为 null）。 */
private val FollowupItemsDefaultContentType: (Any?) -> Any? = { null }
