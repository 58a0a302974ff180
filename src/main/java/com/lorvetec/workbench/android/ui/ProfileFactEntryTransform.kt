/*
 * Formats one map entry as key, colon and the value's display text, e.g. "dose: " followed by the
 * rendered value.
 */
package com.lorvetec.workbench.android.ui

import kotlinx.serialization.json.JsonElement

internal object ProfileFactEntryTransform : (Map.Entry<String, JsonElement>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, JsonElement>): CharSequence {
        return "${entry.key}: ${entry.value.profileFactDisplayText()}"
    }
}
