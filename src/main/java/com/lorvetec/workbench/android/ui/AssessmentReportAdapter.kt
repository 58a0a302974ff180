/*
 * Turns an oral assessment into a chairside report preview, or returns null when the report or its
 * numbers are missing or when the assessment and report are not both schema version 2. Each report
 * finding becomes a flat finding record: absent text fields become empty strings, and the
 * explanation is read from four named entries of the finding's segment map. The preview then joins
 * those findings with the assessment's header fields, the report's item lists and statistics built
 * from the report numbers.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuChairsideCaptureCountsDTO
import com.lorvetec.workbench.android.api.HopuChairsideIssueExplanationDTO
import com.lorvetec.workbench.android.api.HopuChairsideReportFindingDTO
import com.lorvetec.workbench.android.api.HopuChairsideReportPreviewDTO
import com.lorvetec.workbench.android.api.HopuChairsideStatsDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO

object AssessmentReportAdapter {
    fun preview(assessment: HopuOralAssessmentDTO): HopuChairsideReportPreviewDTO? {
        // A missing report or missing numbers returns null before the schema versions are checked.
        val report = assessment.report ?: return null
        val n = report.numbers ?: return null
        // Only schema version 2 assessments with a version 2 report can be previewed.
        if (assessment.schemaVersion == 2 && report.schemaVersion == 2) {
            // issueLabelZhCN receives the same issueLabel value, and any segment key absent from
            // the map yields an empty explanation part.
            val legacyFindings = report.findings.map { finding ->
                HopuChairsideReportFindingDTO(
                    id = finding.id.orEmpty(),
                    toothLabel = finding.toothLabel.orEmpty(),
                    toothCode = finding.toothCode.orEmpty(),
                    issueLabel = finding.issueLabel.orEmpty(),
                    issueLabelZhCN = finding.issueLabel.orEmpty(),
                    photoURLs = finding.photoUrls,
                    scope = finding.scope.orEmpty(),
                    toothKind = finding.toothKind.orEmpty(),
                    toothClass = finding.toothClass.orEmpty(),
                    explanation = HopuChairsideIssueExplanationDTO(
                        observed = finding.segments["observed"].orEmpty(),
                        meaning = finding.segments["meaning"].orEmpty(),
                        ifUntreated = finding.segments["ifUntreated"].orEmpty(),
                        nextStep = finding.segments["nextStep"].orEmpty(),
                    ),
                )
            }
            return HopuChairsideReportPreviewDTO(
                makingID = assessment.id,
                findings = legacyFindings,
                toothCodes = legacyFindings.map { it.toothCode }.filter { it.isNotBlank() }.distinct().sorted(),
                operatorName = assessment.operatorName.orEmpty(),
                problemCount = n.problemTotal,
                reportNumber = assessment.reportNumber.orEmpty(),
                clinicName = assessment.clinicName.orEmpty(),
                patientName = assessment.customerName,
                patientGender = assessment.gender.orEmpty(),
                patientAge = assessment.age.orEmpty(),
                visitDate = assessment.assessmentDate.orEmpty(),
                nonDiagnosticDisclaimer = report.disclaimer
                    ?: report.nonDiagnosticDisclaimer.orEmpty(),
                captureCounts = HopuChairsideCaptureCountsDTO(
                    assessment.photos.size,
                    0,
                ),
                whyThisVisitMattersItems = report.beforeVisit,
                askDoctorItems = report.askDoctor,
                careMattersItems = report.homeCare,
                siteName = assessment.siteName.orEmpty(),
                legacyStats = HopuChairsideStatsDTO(
                    problemTotal = n.problemTotal,
                    toothCount = n.toothCount,
                    regionCount = n.regionCount,
                    generalObservationCount = n.problemTotal - n.regionCount,
                ),
                dentitionStageCode = report.dentitionStage.orEmpty(),
                askDoctorTodayItems = report.askDoctorItems,
            )
        }
        // Reached for every other pairing of schema versions.
        return null
    }
}
