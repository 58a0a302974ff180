/*
 * Holds a fixed set of composable content lambdas. Each one is created once and kept in a field,
 * so every use gets the same instance rather than a fresh lambda. Most take a RowScope receiver,
 * which fits row-based slots such as button content. The five inline blocks each just show one
 * escaped text label.
 */
@file:Suppress(
    "UNUSED_PARAMETER",
    "CyclomaticComplexMethod",
    "LongMethod",
    "LongParameterList",
)

package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlin.Unit

internal object `ComposableSingletons$TaskScreenKt` {
    internal val lambda_1: @Composable RowScope.() -> Unit = ComposableSingletonsTaskScreenKt1
    /**
     * Shows the same escaped text as lambda_6, but the two are separate instances, so they are not
     * equal by reference.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u5ffd\u7565",
            )
    }
    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u53d6\u6d88\u7b7e\u5230",
            )
    }
    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u7ed3\u675f\u5168\u666f\u5904\u7406",
            )
    }
    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u653e\u5f03\u5168\u666f\u7247",
            )
    }
    internal val lambda_6: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u5ffd\u7565",
            )
    }
    internal val lambda_7: @Composable RowScope.() -> Unit = ComposableSingletonsTaskScreenKt10
    internal val lambda_8: @Composable RowScope.() -> Unit = ComposableSingletonsTaskScreenKt11
    internal val lambda_9: @Composable RowScope.() -> Unit = ComposableSingletonsTaskScreenKt12
    internal val lambda_10: @Composable RowScope.() -> Unit = ComposableSingletonsTaskScreenKt2
    /**
     * The only entry here with no RowScope receiver, so it fits slots that expect a plain
     * composable.
     */
    internal val lambda_11: @Composable () -> Unit = ComposableSingletonsTaskScreenKt3
    internal val lambda_12: @Composable RowScope.() -> Unit = ComposableSingletonsTaskScreenKt4
}
