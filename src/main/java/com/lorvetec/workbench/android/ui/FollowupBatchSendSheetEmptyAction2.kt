/*
 * Defines a private no-argument lambda that does nothing and returns Unit.
 */
package com.lorvetec.workbench.android.ui

private val FollowupBatchSendSheetEmptyAction2 = {}
