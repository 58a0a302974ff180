/*
 * Extension property giving the Int's negation; Int.MIN_VALUE overflows and stays MIN_VALUE.
 */
package com.lorvetec.workbench.android.ui

internal val kotlin.Int.negateValueOne: kotlin.Int
    get() = -this
