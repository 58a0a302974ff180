/*
 * Holds a shared no-op callback that only this file can see.
 */
package com.lorvetec.workbench.android.ui

private val visitFlowEmptyAction: () -> Unit = {}
