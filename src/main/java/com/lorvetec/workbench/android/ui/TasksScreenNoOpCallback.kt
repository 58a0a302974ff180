/*
 * A callback taking two strings and a nullable Int that does nothing.
 */
package com.lorvetec.workbench.android.ui

private object TasksScreenNoOpCallback : (String, String, Int?) -> Unit {
    override fun invoke(filter: String, search: String, onErrorCode: Int?) = Unit
}
