/*
 * Holds an error handler for picked files that discards every Throwable.
 */
package com.lorvetec.workbench.android.ui

private val pickedFileErrorHandler = { _: Throwable -> }
