/*
 * Turns an item-based key function into an index lookup; the index must be within items.
 */
package com.lorvetec.workbench.android.ui

/** items 的 key 映射。 */
internal class FollowupItemsKeyAt(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
