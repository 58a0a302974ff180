/*
 * Stateless singleton function object that renders a JSON element as display text via
 * profileFactDisplayText.
 */
package com.lorvetec.workbench.android.ui

import kotlinx.serialization.json.JsonElement

internal object ProfileFactDisplayTextTransform : (JsonElement) -> CharSequence {
    override fun invoke(element: JsonElement): CharSequence = element.profileFactDisplayText()
}
