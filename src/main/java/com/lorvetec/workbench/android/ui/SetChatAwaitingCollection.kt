/*
 * Callback that copies the given awaiting flag into the shared chat awaiting-collection state,
 * replacing its previous value.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class SetChatAwaitingCollection(
    private val chatAwaitingCollectionDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(awaiting: Boolean) {
        chatAwaitingCollectionDelegate.value = awaiting
    }

}
