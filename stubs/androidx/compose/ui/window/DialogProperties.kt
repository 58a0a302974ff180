// Stand-in for Android's DialogProperties(..., decorFitsSystemWindows = ...): builds the desktop DialogProperties.
@file:JvmName("DialogProperties_androidKt")
package androidx.compose.ui.window

/**
 * Chosen only when decorFitsSystemWindows is passed (calls without it use the desktop constructor).
 * decorFitsSystemWindows = false (draw under the system bars) maps to usePlatformInsets = false.
 */
fun DialogProperties(
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    usePlatformDefaultWidth: Boolean = true,
    decorFitsSystemWindows: Boolean,
): DialogProperties = DialogProperties(
    dismissOnBackPress = dismissOnBackPress,
    dismissOnClickOutside = dismissOnClickOutside,
    usePlatformDefaultWidth = usePlatformDefaultWidth,
    usePlatformInsets = decorFitsSystemWindows,
)
