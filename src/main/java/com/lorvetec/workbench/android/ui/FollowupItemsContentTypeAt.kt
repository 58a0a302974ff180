/*
 * Turns an item-based contentType function into an index lookup; the index must be within items.
 */
package com.lorvetec.workbench.android.ui

/** items 的 contentType 映射。 */
internal class FollowupItemsContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
