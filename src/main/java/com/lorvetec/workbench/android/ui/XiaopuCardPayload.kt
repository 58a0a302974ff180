/*
 * Wraps a JSON object's fields so that card code can read values by key without throwing. Missing,
 * null or mistyped values fall back to a default, zero or an empty collection. The derived
 * properties build on text(). One joins the patient name and record number into a single line, and
 * the other maps the action key to a labelled XiaopuCardAction.
 */
package com.lorvetec.workbench.android.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.roundToInt

/** 以 JSON 键名为准的容错访问助手。 */
class XiaopuCardPayload(private val values: Map<String, JsonElement>) {

    /**
     * True only when the key exists and its value is not JSON null.
     */
    fun has(key: String): Boolean = values[key].let { it != null && it !is JsonNull }

    fun text(key: String, default: String = ""): String {
        val primitive = values[key] as? JsonPrimitive ?: return default
        if (primitive is JsonNull) return default
        val content = primitive.contentOrNull?.trim().orEmpty()
        // Whitespace-only content trims to empty, so it also returns the default.
        return content.ifEmpty { default }
    }

    fun int(key: String): Int {
        val primitive = values[key] as? JsonPrimitive ?: return 0
        // Accepts both JSON numbers and numeric strings, so "2.5" and 2.5 both round to 3.
        // Anything unparsable gives 0.
        val number = primitive.doubleOrNull ?: primitive.contentOrNull?.toDoubleOrNull()
        return number?.roundToInt() ?: 0
    }

    fun double(key: String): Double {
        val primitive = values[key] as? JsonPrimitive ?: return 0.0
        return primitive.doubleOrNull ?: primitive.contentOrNull?.toDoubleOrNull() ?: 0.0
    }

    fun strings(key: String): List<String> {
        val array = values[key] as? JsonArray ?: return emptyList()
        // Drops nested arrays, objects, nulls and blank strings, and keeps the trimmed text in
        // array order.
        return array.mapNotNull { element ->
            (element as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
        }
    }

    fun objects(key: String): List<Map<String, JsonElement>> {
        val array = values[key] as? JsonArray ?: return emptyList()
        // Elements that are not objects are silently dropped.
        return array.filterIsInstance<JsonObject>()
    }

    fun obj(key: String): Map<String, JsonElement> = values[key] as? JsonObject ?: emptyMap()

    val patientLine: String
        get() {
            val name = text("patientName")
            if (name.isEmpty()) return ""
            val record = text("medicalRecordNo")
            // With no record number the name stays bare. With both values, name "N" and record "R"
            // give "N · 病历号 R".
            return if (record.isEmpty()) name else "$name · 病历号 $record"
        }

    /**
     * Any action value not listed here, including a missing one, gives null.
     */
    val taskAction: XiaopuCardAction?
        get() = when (text("action")) {
            "open_patient" -> XiaopuCardAction("查看患者", "open_patient")
            "open_task" -> XiaopuCardAction("查看任务", "open_task")
            "open_todo" -> XiaopuCardAction("查看待办", "open_todo")
            "open_picker" -> XiaopuCardAction("去选片", "open_picker")
            else -> null
        }
}
