package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class SetChatAwaitingCollection(
    private val chatAwaitingCollectionDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        // Stores the flag as given; both true and false simply overwrite it.
        chatAwaitingCollectionDelegate.value = p1
    }

}
