package com.lorvetec.workbench.android.ui

/**
 * A reliable recording's elapsed time: 125 gives "02:05", and from an hour on 3725 gives "01:02:05"; negatives show
 * "00:00".
 */
internal fun formatReliableRecordingSeconds(seconds: Int): String {
    val safe = seconds.coerceAtLeast(0)
    return if (safe >= 3600) {
        "%02d:%02d:%02d".format(safe / 3600, (safe % 3600) / 60, safe % 60)
    } else {
        "%02d:%02d".format(safe / 60, safe % 60)
    }
}
