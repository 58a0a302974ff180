/*
 * Selects between two editor modes, Tooth and Area, visible only within this module.
 */
package com.lorvetec.workbench.android.ui

internal enum class ChairsideEditorMode { Tooth, Area }
