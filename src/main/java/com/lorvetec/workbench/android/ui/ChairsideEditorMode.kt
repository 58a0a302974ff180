package com.lorvetec.workbench.android.ui

/**
 * Private, so these modes are visible only within this file.
 */
private enum class ChairsideEditorMode { Tooth, Area }
