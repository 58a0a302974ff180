/*
 * A serializable report preview model that decodes from JSON and supplies a default for every
 * field, so keys missing from the payload still decode. Derived getters recompute on every access:
 * they fill in fallbacks for optional sections and build display strings. treatedOnlyTeeth reads
 * pendingFindings and treatedFindings, and captureText joins captureChips.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * JsonNames also accepts the snake_case keys when decoding, alongside the property names, and
 * needs the experimental opt-in; disclaimer and stats take no alternate key.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HopuChairsideReportPreviewDTO(
    @JsonNames("record_id")
    val recordId: String = "",
    @JsonNames("chairside_findings")
    val chairsideFindings: List<HopuChairsideReportFindingDTO> = emptyList(),
    @JsonNames("marked_teeth")
    val markedTeeth: List<String> = emptyList(),
    @JsonNames("signing_doctor_name")
    val signingDoctorName: String = "",
    @JsonNames("reportable_count")
    val reportableCount: Int = 0,
    @JsonNames("panoramic_image_url")
    val panoramicImageUrl: String = "",
    @JsonNames("overall_summary")
    val overallSummary: String = "",
    @JsonNames("suggested_next_step")
    val suggestedNextStep: String = "",
    @JsonNames("summary_status")
    val summaryStatus: String = "ready",
    @JsonNames("report_number")
    val reportNumber: String = "",
    @JsonNames("clinic_name")
    val clinicName: String = "",
    @JsonNames("patient_name")
    val patientName: String = "",
    @JsonNames("patient_gender")
    val patientGender: String = "",
    @JsonNames("patient_age")
    val patientAge: String = "",
    @JsonNames("appointment_date")
    val appointmentDate: String = "",
    @JsonNames("contact_note")
    val contactNote: String = "",
    @JsonNames("panoramic_note")
    val panoramicNote: String = "",
    @JsonNames("pdf_preview_path")
    val pdfPreviewPath: String = "",
    val disclaimer: String = "",
    @JsonNames("home_care_tips")
    val homeCareTips: List<String> = emptyList(),
    @JsonNames("exam_items")
    val examItems: List<String> = emptyList(),
    @JsonNames("capture_counts")
    val captureCounts: HopuChairsideCaptureCountsDTO? = null,
    @JsonNames("ask_doctor")
    val askDoctor: List<String> = emptyList(),
    @JsonNames("home_care")
    val homeCare: List<HopuChairsideHomeCareDTO> = emptyList(),
    @JsonNames("visit_complaint")
    val visitComplaint: String = "",
    val stats: HopuChairsideStatsDTO? = null,
    @JsonNames("dentition_stage")
    val dentitionStage: String = "",
    @JsonNames("ask_doctor_items")
    val askDoctorItems: List<HopuChairsideAskDoctorItemDTO> = emptyList(),
) {
    // A blank or whitespace-only stage falls back to "permanent".
    val effectiveDentitionStage: String
        get() = dentitionStage.ifBlank { "permanent" }

    // If stats is absent, it is built from the tooth codes of every finding, treated and pending
    // alike.
    val effectiveStats: HopuChairsideStatsDTO
        get() = stats ?: HopuChairsideStatsDTO.fromToothCodes(chairsideFindings.map { it.toothCode })

    val askDoctorRows: List<HopuChairsideAskDoctorItemDTO>
        get() {
            // Structured items with non-blank text take precedence over the plain askDoctor
            // strings.
            val rows = askDoctorItems.filter { it.text.isNotBlank() }
            return rows.ifEmpty {
                // Used only when no non-blank structured item remains; for example, all-blank
                // items plus askDoctor ["a"] give one row with an empty first field and text "a".
                askDoctor.map { HopuChairsideAskDoctorItemDTO("", it) }
            }
        }

    // Teeth that appear only in treated findings, not in any pending one.
    val treatedOnlyTeeth: Set<String>
        get() {
            // Blank tooth codes are dropped here and below, so they neither exclude a tooth nor
            // appear in the result.
            val pending = pendingFindings.map { it.toothCode }.filter { it.isNotBlank() }.toSet()
            return treatedFindings.mapNotNull { it.toothCode.takeIf { tooth -> tooth.isNotBlank() && tooth !in pending } }.toSet()
        }

    val patientMeta: String
        get() {
            val gender = patientGender.trim()
            // "7" becomes "7 岁", "7岁" stays unchanged, and a blank age stays empty so the filter
            // below removes it.
            val age = patientAge.trim().let { a -> if (a.isNotEmpty() && !a.contains("岁")) "$a 岁" else a }
            // Gender "男" with age "7" gives "男 · 7 岁"; if both are empty, the result is an empty
            // string.
            return listOf(gender, age).filter { it.isNotEmpty() }.joinToString(" · ")
        }

    // homeCare wins whenever it is non-empty; otherwise each tip is wrapped with an empty first
    // field.
    val homeCareRows: List<HopuChairsideHomeCareDTO>
        get() = homeCare.ifEmpty { homeCareTips.map { HopuChairsideHomeCareDTO("", it) } }

    val examScope: String
        get() {
            // Any one of an image URL, a positive panoramic count, or a matching exam item counts
            // as having a panoramic image.
            val hasPan = panoramicImageUrl.isNotBlank() || (captureCounts?.panoramic ?: 0) > 0 ||
                examItems.any { it.contains("全口影像") }
            return if (hasPan) "全口影像＋口内照片" else "口内照片"
        }

    // Chips are separated by a full-width space.
    val captureText: String
        get() = captureChips.joinToString("　")

    val captureChips: List<String>
        get() {
            val out = mutableListOf<String>()
            // Null, zero or negative counts add no chip; intraoral comes first, so intraoralPhotos
            // 3 and panoramic 0 give one chip reading "口内照片 3 张".
            captureCounts?.intraoralPhotos?.takeIf { it > 0 }?.let { out.add("口内照片 ${it} 张") }
            captureCounts?.panoramic?.takeIf { it > 0 }?.let { out.add("全口影像 ${it} 张") }
            return out
        }

    // This list and treatedFindings split chairsideFindings by isTreated, so each finding lands in
    // exactly one of them.
    val pendingFindings: List<HopuChairsideReportFindingDTO>
        get() = chairsideFindings.filter { !it.isTreated }

    val treatedFindings: List<HopuChairsideReportFindingDTO>
        get() = chairsideFindings.filter { it.isTreated }
}
