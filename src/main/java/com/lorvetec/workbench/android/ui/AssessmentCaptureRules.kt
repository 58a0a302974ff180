/*
 * Holds stateless rules for the assessment capture flow and converts captures to and from
 * chairside editor state. state gives each finding the id photoId-index, and applying finds the
 * edited finding by rebuilding that id, so both must keep one scheme.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuAssessmentCaptureDTO
import com.lorvetec.workbench.android.api.HopuAssessmentCaptureFindingDTO
import com.lorvetec.workbench.android.api.HopuAssessmentCaptureOptionsDTO
import com.lorvetec.workbench.android.api.HopuAssessmentCapturePhotoDTO
import com.lorvetec.workbench.android.api.HopuChairsideFindingDTO
import com.lorvetec.workbench.android.api.HopuChairsideStateDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentPhotoDTO

/** 口腔检查拍摄流程的本地规则：展示地址、牙列阶段、完成度判断及与椅旁编辑器状态的互转。 */
object AssessmentCaptureRules {
    /**
     * A photo found in the report wins over the capture photo. It matches by id, or by equal key
     * when the capture photo has an object key. In either source the thumbnail is preferred over
     * the full url.
     */
    fun displayUrl(photo: HopuAssessmentCapturePhotoDTO, report: HopuOralAssessmentDTO?): String? {
        val reportPhoto = report?.photos?.firstOrNull {
            it.id == photo.id || photo.objectKey?.let { key -> it.objectKey == key } == true
        }
        return if (reportPhoto != null) reportPhoto.thumbnailUrl ?: reportPhoto.url else photo.thumbnailUrl ?: photo.url
    }

    /**
     * Months such as 8个月 count as age 0. Otherwise the leading one to three digits are the years,
     * so 7岁 gives mixed and 13 gives permanent. Text with no leading number falls back to
     * permanent.
     */
    fun stage(age: String): String {
        val text = age.trim()
        val years = Regex("""^\d{1,2}\s*(个)?月""").containsMatchIn(text)
            .let { if (it) 0 else Regex("""^\d{1,3}""").find(text)?.value?.toIntOrNull() ?: return "permanent" }
        return when {
            years <= 5 -> "primary"
            years <= 12 -> "mixed"
            else -> "permanent"
        }
    }

    /**
     * Findings without a tooth code are area findings and never block a switch.
     */
    fun canSwitch(capture: HopuAssessmentCaptureDTO, stage: String): Boolean =
        capture.photos.flatMap { it.findings }.all { it.toothCode.isNullOrEmpty() || FullMouthDentition.pickerCodes(stage).contains(it.toothCode) }

    /**
     * A no-issue capture must hold no photos. Otherwise it needs 1 to maxPhotos photos, each with
     * a non-blank url and at least one finding.
     */
    fun complete(capture: HopuAssessmentCaptureDTO, maxPhotos: Int = 12): Boolean =
        if (capture.noIssueConfirmed) capture.photos.isEmpty()
        else capture.photos.isNotEmpty() && capture.photos.size <= maxPhotos && capture.photos.all { it.url.isNotBlank() && it.findings.isNotEmpty() }

    fun state(capture: HopuAssessmentCaptureDTO, options: HopuAssessmentCaptureOptionsDTO): HopuChairsideStateDTO {
        val teeth = options.toothOptions + options.deciduousToothOptions
        return HopuChairsideStateDTO(
            mode = "assessment-capture",
            noIssueConfirmed = capture.noIssueConfirmed,
            assessmentPhotoDrafts = capture.photos.flatMap { photo ->
                photo.findings.mapIndexed { index, finding ->
                    val tag = options.issueTagOptions.firstOrNull { it.code == finding.issueTag }
                    // Permanent options are searched before deciduous ones, so the first code
                    // match wins. An unmatched code shows the raw code as its label, so code 11
                    // gets the location 11（11）.
                    val tooth = teeth.firstOrNull { it.code == finding.toothCode.orEmpty() }
                    val area = finding.toothCode.isNullOrEmpty()
                    HopuChairsideFindingDTO(
                        id = "${photo.id}-$index",
                        issueTag = finding.issueTag,
                        issueLabel = tag?.clinicianLabel ?: finding.issueTag,
                        patientFacingLabel = tag?.patientLabel ?: finding.issueTag,
                        toothCode = finding.toothCode.orEmpty(),
                        toothLabel = if (area) options.areaLabel else tooth?.label ?: finding.toothCode.orEmpty(),
                        region = finding.region.orEmpty(),
                        linkedPhotoIds = listOf(photo.id),
                        target = if (area) "area" else "tooth",
                        dentition = if (area) "" else if (FullMouthDentition.isDeciduous(finding.toothCode.orEmpty())) "deciduous" else "permanent",
                        toothClass = tooth?.toothClass.orEmpty(),
                        locationLabel = if (area) options.areaLabel else "${tooth?.label ?: finding.toothCode.orEmpty()}（${finding.toothCode.orEmpty()}）",
                    )
                }
            },
            issueTagOptions = options.issueTagOptions,
            regionOptions = options.regionOptions,
            toothOptions = options.toothOptions,
            deciduousToothOptions = options.deciduousToothOptions,
            areaLabel = options.areaLabel,
            currentTab = capture.dentitionStage,
        )
    }

    fun applying(capture: HopuAssessmentCaptureDTO, request: ChairsideEditorRequest, draft: ChairsideFindingDraft): HopuAssessmentCaptureDTO =
        capture.copy(
            noIssueConfirmed = false,
            photos = capture.photos.map { photo ->
                if (photo.id != request.photoId) return@map photo
                // A null editing id matches no index, so nothing is removed and the draft is only
                // appended. Kept findings are renumbered, so earlier editor ids become stale.
                val kept = photo.findings.filterIndexed { index, _ -> "${photo.id}-$index" != request.editing?.id }
                // An area draft adds one finding with an empty tooth code, marked area. A tooth
                // draft adds one finding per code, and distinct drops repeats.
                val added = if (draft.area) listOf("") else draft.toothCodes
                photo.copy(findings = (kept + added.map { HopuAssessmentCaptureFindingDTO(it, if (draft.area) "area" else "", draft.issueTag) }).distinct())
            },
        )
}
