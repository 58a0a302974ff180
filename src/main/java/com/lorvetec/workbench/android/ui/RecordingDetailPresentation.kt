/*
 * Lists the only two ways a recording's details can be presented: full screen or a bottom sheet.
 */
package com.lorvetec.workbench.android.ui

enum class RecordingDetailPresentation {
    FullScreen,
    BottomSheet,
}
