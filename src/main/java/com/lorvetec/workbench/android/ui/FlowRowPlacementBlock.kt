/*
 * Places each child at its precomputed position, moved down so it sits vertically centered in its
 * row; all four lists must line up by child index.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.layout.Placeable

/**
 * 按行放置元素，并在所在行内垂直居中。
 */
private class FlowRowPlacementBlock(
  private val placeables: List<Placeable>,
  private val rowHeights: List<Int>,
  private val rows: List<Int>,
  private val positions: List<Pair<Int, Int>>,
) : (Placeable.PlacementScope) -> Unit {
  override fun invoke(layout: Placeable.PlacementScope) {
    placeables.forEachIndexed { index, placeable ->
      val rowHeight = rowHeights[rows[index]]
      // Adds half the spare row height, rounded down: a 40px row with a 24px child gives y + 8.
      val centeredY = positions[index].second + (rowHeight - placeable.height) / 2
      with(layout) { placeable.placeRelative(positions[index].first, centeredY) }
    }
  }
}
