/*
 * Holds a patient stage's code, API value, label and aliases for matching stage strings and
 * reading its count.
 */
package com.lorvetec.workbench.android.ui

data class PatientStageOption(
    val code: String,
    val apiValue: String,
    val label: String,
    val legacyAliases: Set<String> = emptySet(),
) {
    fun matches(value: String): Boolean =
        value == code ||
            value == apiValue ||
            value.contains(code) ||
            value.contains(apiValue) ||
            legacyAliases.any { alias -> value.contains(alias) }

    /**
     * Prefers the apiValue key, then the first alias present, else 0.
     */
    fun countIn(counts: Map<String, Int>): Int =
        counts[apiValue]
            ?: legacyAliases.firstNotNullOfOrNull { alias -> counts[alias] }
            ?: 0
}
