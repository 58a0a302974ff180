package com.lorvetec.workbench.android.ui

/** items 的默认 contentType（恒为 null）。 */
internal val FollowupItemsDefaultContentType: (Any?) -> Any? = { null }
