/*
 * Holds one editable meeting task draft, created either from a server draft DTO by from() or as a
 * new local entry by blank(). The three select overloads point it at a visit flow, a flow node or
 * a consultation task, and submitPayload() turns it into the submit DTO. Every step returns a new
 * copy, so callers must keep the returned value. Choosing a different flow can clear the node,
 * consultation and owner fields, so pick the flow before the node or consultation.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuMeetingTaskDraftDTO
import com.lorvetec.workbench.android.api.HopuMeetingTaskDraftSubmitDTO
import com.lorvetec.workbench.android.api.HopuVisitFlowConsultationTaskDTO
import com.lorvetec.workbench.android.api.HopuVisitFlowDTO
import com.lorvetec.workbench.android.api.HopuVisitFlowNodeDTO
import java.util.UUID

internal data class EditableMeetingTaskDraftAndroid(
    val id: String,
    val patientId: String,
    val patientName: String,
    val flowId: String,
    val nodeKey: String,
    val nodeName: String,
    val consultationTaskId: String,
    val consultationPosition: String,
    val taskName: String,
    val ownerUserId: String,
    val ownerName: String,
    val matchStatus: String,
    val errorReason: String,
    val sourceExcerpt: String,
    val isLocal: Boolean,
) {
    /**
     * Joins the trimmed patient, flow, node, consultation task and task name with "|", so drafts
     * that differ only by surrounding whitespace give the same key, and owner or node name changes
     * don't affect it; e.g. patientId " p1", flowId "f2", nodeKey "n", no consultation and task
     * "T" give "p1|f2|n||T".
     */
    val duplicateKey: String
        get() = listOf(patientId.trim(), flowId.trim(), nodeKey.trim(), consultationTaskId.trim(), taskName.trim())
            .joinToString("|")

    /**
     * Patient fields always come from the flow, and a null flow patientId becomes an empty string;
     * task name, status, error and excerpt stay unchanged.
     */
    fun select(flow: HopuVisitFlowDTO): EditableMeetingTaskDraftAndroid {
        // Node-related fields survive only when the flow is unchanged and still contains the selected node.
        val keepNode = flowId == flow.id && flow.nodes.any { it.nodeKey == nodeKey }
        return copy(
            patientId = flow.patientId.orEmpty(),
            patientName = flow.patientName,
            flowId = flow.id,
            nodeKey = if (keepNode) nodeKey else "",
            nodeName = if (keepNode) nodeName else "",
            consultationTaskId = if (keepNode) consultationTaskId else "",
            consultationPosition = if (keepNode) consultationPosition else "",
            ownerUserId = if (keepNode) ownerUserId else "",
            ownerName = if (keepNode) ownerName else "",
        )
    }

    /**
     * The node key falls back to the node id and the name to name, then to empty; consultation
     * fields are cleared, and the owner name falls back to ownerRole.
     */
    fun select(node: HopuVisitFlowNodeDTO): EditableMeetingTaskDraftAndroid =
        copy(
            nodeKey = node.nodeKey ?: node.id,
            nodeName = node.nodeName ?: node.name.orEmpty(),
            consultationTaskId = "",
            consultationPosition = "",
            ownerUserId = node.ownerUserId.orEmpty(),
            ownerName = node.ownerName ?: node.ownerRole.orEmpty(),
        )

    fun select(consultation: HopuVisitFlowConsultationTaskDTO): EditableMeetingTaskDraftAndroid {
        // Prefers the display label over the raw position, which is still what gets stored in
        // consultationPosition.
        val label = consultation.originalPositionLabel ?: consultation.originalPosition.orEmpty()
        // The node key is the fixed "consultation" marker, the node name is a fixed prefix plus
        // the label, and a missing consultant name becomes a fixed default label.
        return copy(
            nodeKey = "consultation",
            nodeName = "方案沟通 · $label",
            consultationTaskId = consultation.id,
            consultationPosition = consultation.originalPosition.orEmpty(),
            ownerUserId = consultation.consultantUserId.orEmpty(),
            ownerName = consultation.consultantName ?: "咨询",
        )
    }

    /**
     * draftId is set only for drafts loaded by from(); local drafts send null. Blank optional
     * fields become null, flowId and taskName are also sent in the compat fields, and
     * sourceExcerpt and ownerName are not trimmed.
     */
    fun submitPayload(): HopuMeetingTaskDraftSubmitDTO =
        HopuMeetingTaskDraftSubmitDTO(
            id = id,
            draftId = id.takeUnless { isLocal },
            patientId = patientId.trim(),
            flowId = flowId.trim(),
            nodeKey = nodeKey.trim(),
            nodeName = nodeName.trim(),
            consultationTaskId = consultationTaskId.trim().takeIf { it.isNotBlank() },
            consultationPosition = consultationPosition.trim().takeIf { it.isNotBlank() },
            patientName = patientName.trim(),
            taskName = taskName.trim(),
            ownerUserId = ownerUserId.trim(),
            sourceExcerpt = sourceExcerpt.takeIf { it.isNotBlank() },
            flowIdCompat = flowId.trim(),
            taskNameCompat = taskName.trim(),
            taskOwner = ownerName.takeIf { it.isNotBlank() },
        )

    companion object {
        // Null fields become empty strings, the node name falls back to meetingNodeNameAndroid for
        // the node key, and the owner name falls back to taskOwner, then a fixed placeholder.
        fun from(draft: HopuMeetingTaskDraftDTO): EditableMeetingTaskDraftAndroid =
            EditableMeetingTaskDraftAndroid(
                id = draft.id,
                patientId = draft.patientId.orEmpty(),
                patientName = draft.patientName.orEmpty(),
                flowId = draft.flowId.orEmpty(),
                nodeKey = draft.nodeKey.orEmpty(),
                nodeName = draft.nodeName ?: meetingNodeNameAndroid(draft.nodeKey.orEmpty()),
                consultationTaskId = draft.consultationTaskId.orEmpty(),
                consultationPosition = draft.consultationPosition.orEmpty(),
                taskName = draft.taskName,
                ownerUserId = draft.ownerUserId.orEmpty(),
                ownerName = draft.ownerName ?: draft.taskOwner ?: "未匹配负责人",
                matchStatus = draft.matchStatus.orEmpty(),
                errorReason = draft.errorReason.orEmpty(),
                sourceExcerpt = draft.sourceExcerpt.orEmpty(),
                isLocal = false,
            )

        // The "local-" UUID id keeps new drafts apart, and isLocal makes submitPayload send a null
        // draftId.
        fun blank(): EditableMeetingTaskDraftAndroid =
            EditableMeetingTaskDraftAndroid(
                id = "local-${UUID.randomUUID()}",
                patientId = "",
                patientName = "",
                flowId = "",
                nodeKey = "",
                nodeName = "",
                consultationTaskId = "",
                consultationPosition = "",
                taskName = "",
                ownerUserId = "",
                ownerName = "",
                matchStatus = "needs_review",
                errorReason = "",
                sourceExcerpt = "",
                isLocal = true,
            )
    }
}
