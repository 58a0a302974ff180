/*
 * Turns a notification type string plus a JSON card payload into a display model for a structured
 * card. `make` wraps the payload once in `XiaopuCardPayload` and hands it to one private builder
 * per known type; any other or null type goes to `fallback`, which uses the notification's own
 * title and body. Each builder fills the header fields, a short list of metrics and optional
 * expandable blocks, and usually leaves out a metric, row or block when its source text or list is
 * empty rather than showing it blank. The builders keep no shared state, so calls can happen in
 * any order.
 */
package com.lorvetec.workbench.android.ui

import kotlinx.serialization.json.JsonElement

// 通知结构化卡片的展示模型：外层字段是卡片头部（分组标签 / 标题 / 副标题 / 主消息）；
// metrics 是摘要指标；blocks 是展开后的内容。
// 只做展示组合，不判断该不该提醒、该给谁。
data class XiaopuNotificationPresentation(
    val icon: XiaopuCardIcon,
    val tone: XiaopuCardTone,
    val groupLabel: String,
    val title: String,
    val subtitle: String,
    val message: String,
    val metrics: List<XiaopuCardMetric> = emptyList(),
    val metricsAxis: XiaopuMetricAxis = XiaopuMetricAxis.HORIZONTAL,
    val blocks: List<XiaopuCardBlock> = emptyList(),
    // 主操作；为空时卡片仅作提醒
    val primaryAction: XiaopuCardAction? = null,
    val footnote: String = "",
) {
    /**
     * True only when at least one block reports it is not empty, so an empty `blocks` list, or one
     * holding only empty blocks, gives a card that cannot expand.
     */
    val isExpandable: Boolean get() = blocks.any { !it.isEmpty }

    companion object {
        /**
         * The `title` and `body` arguments reach only `fallback`; every recognised type builds its
         * own fixed Chinese title and message and ignores them.
         */
        fun make(
            notificationType: String?,
            title: String?,
            body: String?,
            cardPayload: Map<String, JsonElement>,
        ): XiaopuNotificationPresentation {
            // Wrapped once here and passed to every builder, so all card types read the payload
            // through the same accessors.
            val p = XiaopuCardPayload(cardPayload)
            // Matching is on the exact type string, so a null type or any unlisted code, including
            // a known code in another case, gets the generic bell card.
            return when (notificationType) {
                "m1_task_due_soon" -> taskDueSoon(p)
                "m2_task_overdue_self" -> taskOverdueSelf(p)
                "m3_task_overdue_leader" -> taskOverdueLeader(p)
                "m4_pano_select_reminder" -> panoramicSelectReminder(p)
                "m5_no_show_reminder" -> noShowReminder(p)
                "m6_recording_invalid_self" -> recordingInvalidSelf(p)
                "m7_recording_invalid_leader" -> recordingInvalidLeader(p)
                "m8_daily_completion_summary" -> dailyCompletionSummary(p)
                "m9_daily_patient_brief" -> dailyPatientBrief(p)
                "m10_doctor_done_consult_brief" -> doctorDoneConsultBrief(p)
                else -> fallback(title, body, p)
            }
        }

        /* m1_task_due_soon：任务即将到期，指标为剩余分钟数 */
        private fun taskDueSoon(p: XiaopuCardPayload) = XiaopuNotificationPresentation(
            icon = XiaopuCardIcon.CLOCK,
            tone = XiaopuCardTone.URGENT,
            groupLabel = "守时催办",
            title = "任务快到时间了",
            subtitle = p.patientLine,
            message = XiaopuCardText.taskSentence(p.text("taskTitle"), "即将到期，现在完成还来得及。"),
            metrics = listOf(
                XiaopuCardMetric(
                    label = "剩余",
                    value = "${maxOf(p.int("remainingMinutes"), 1)} 分钟",
                    tone = XiaopuCardTone.URGENT,
                ),
            ),
            primaryAction = p.taskAction,
            footnote = if (p.taskAction == null) XiaopuCardText.READ_ONLY_FOOTNOTE else "",
        )

        /* m2_task_overdue_self：本人任务已超时 */
        private fun taskOverdueSelf(p: XiaopuCardPayload): XiaopuNotificationPresentation {
            // The due-soon card clamps remaining minutes to at least 1, so 0 or a negative value
            // shows as "1 分钟". Here a value of 0 or below shows "刚刚" instead of a number.
            val overdue = p.int("overdueMinutes")
            return XiaopuNotificationPresentation(
                icon = XiaopuCardIcon.ALERT,
                tone = XiaopuCardTone.URGENT,
                groupLabel = "守时催办",
                // 标题固定，超时分钟数放在指标里
                title = "任务已超时",
                subtitle = p.patientLine,
                message = XiaopuCardText.taskSentence(
                    p.text("taskTitle"), "已经超时，现在完成仍会记为异常，请尽快处理。",
                ),
                metrics = buildList {
                    add(
                        XiaopuCardMetric(
                            label = "已超时",
                            value = if (overdue <= 0) "刚刚" else "$overdue 分钟",
                            tone = XiaopuCardTone.URGENT,
                        ),
                    )
                    // `sequence` is treated as zero-based. For example, sequence 0 and
                    // sequenceTotal 3 give "1 / 3", and sequence 2 gives "3 / 3".
                    val total = p.int("sequenceTotal")
                    // With a total of 0 or below the reminder-count metric is left out, and the
                    // card shows only the overdue metric.
                    if (total > 0) {
                        add(XiaopuCardMetric("第几次催", "${p.int("sequence") + 1} / $total", XiaopuCardTone.NEUTRAL))
                    }
                },
                primaryAction = p.taskAction,
                footnote = if (p.taskAction == null) XiaopuCardText.READ_ONLY_FOOTNOTE else "",
            )
        }

        /* m3_task_overdue_leader：下属任务超时未处理，提醒负责人介入 */
        private fun taskOverdueLeader(p: XiaopuCardPayload): XiaopuNotificationPresentation {
            // The leader card never sets `primaryAction` and always carries the read-only
            // footnote, so the recipient sees the overdue task but gets no button on it.
            val owner = p.text("ownerName")
            return XiaopuNotificationPresentation(
                icon = XiaopuCardIcon.PERSON_ALERT,
                tone = XiaopuCardTone.URGENT,
                groupLabel = "守时催办",
                title = "有任务超时未处理",
                subtitle = p.patientLine,
                message = XiaopuCardText.taskSentence(
                    p.text("taskTitle"), "超时后仍未完成，需要你介入。",
                ),
                metrics = buildList {
                    // The owner metric is added before the overdue one, so when a name is present
                    // it comes first in the metrics list.
                    if (owner.isNotEmpty()) add(XiaopuCardMetric("负责人", owner, XiaopuCardTone.NEUTRAL))
                    // Unlike the self-overdue card, this value is not clamped or replaced. For
                    // example, 0 shows as "0 分钟".
                    add(
                        XiaopuCardMetric(
                            label = "已超时",
                            value = "${p.int("overdueMinutes")} 分钟",
                            tone = XiaopuCardTone.URGENT,
                        ),
                    )
                },
                footnote = XiaopuCardText.READ_ONLY_FOOTNOTE,
            )
        }

        /*
         * m4_pano_select_reminder — 两版，按负责人身份：
         * 护助本人：标题「记得回来选片」+正文「全景片已经同步过来了，还没选片。…」+指标「已同步 N 分钟」
         * 其他人：标题「今日全景片仍未选择」+正文「今天同步的全景片到现在还没人选，需要你安排。」+指标「负责护助 X」
         */
        private fun panoramicSelectReminder(p: XiaopuCardPayload): XiaopuNotificationPresentation {
            // 负责人身份：有 role 时看 role 是否为 assistant；没有 role 的旧数据看 action 是否为 open_picker
            val role = p.text("role")
            // A non-empty `role` always decides the case, and `action` is then ignored. For
            // example, role "doctor" with action "open_picker" gives the leader version. With no
            // role, only action "open_picker" selects the assistant version.
            val isAssistantRecipient = if (role.isEmpty()) {
                p.text("action") == "open_picker"
            } else {
                role == "assistant"
            }
            // The early return means the assistant version never reads `assistantName`, and the
            // leader version never reads `syncedMinutes`.
            if (isAssistantRecipient) {
                return XiaopuNotificationPresentation(
                    icon = XiaopuCardIcon.XRAY,
                    tone = XiaopuCardTone.URGENT,
                    groupLabel = "守时催办",
                    title = "记得回来选片",
                    subtitle = p.patientLine,
                    message = "全景片已经同步过来了，还没选片。不选片就出不了全口分析和报告。",
                    metrics = listOf(
                        XiaopuCardMetric(
                            label = "已同步",
                            value = "${p.int("syncedMinutes")} 分钟",
                            tone = XiaopuCardTone.URGENT,
                        ),
                    ),
                    footnote = XiaopuCardText.READ_ONLY_FOOTNOTE,
                )
            }
            // This is the name of the assistant in charge, shown to someone other than that
            // assistant.
            val assistant = p.text("assistantName")
            return XiaopuNotificationPresentation(
                icon = XiaopuCardIcon.XRAY,
                tone = XiaopuCardTone.URGENT,
                groupLabel = "守时催办",
                title = "今日全景片仍未选择",
                subtitle = p.patientLine,
                message = "今天同步的全景片到现在还没人选，需要你安排。",
                metrics = buildList {
                    // When no name is supplied, the metrics list stays empty.
                    if (assistant.isNotEmpty()) add(XiaopuCardMetric("负责护助", assistant, XiaopuCardTone.NEUTRAL))
                },
                footnote = XiaopuCardText.READ_ONLY_FOOTNOTE,
            )
        }

        /* m5_no_show_reminder：预约已过但客户未到店 */
        private fun noShowReminder(p: XiaopuCardPayload): XiaopuNotificationPresentation {
            // This is shown as-is in the metric and is not parsed or reformatted.
            val appointmentTime = p.text("appointmentTime")
            return XiaopuNotificationPresentation(
                icon = XiaopuCardIcon.NO_SHOW,
                tone = XiaopuCardTone.URGENT,
                groupLabel = "守时催办",
                title = "客户还没到店",
                subtitle = p.patientLine,
                message = "预约时间已经过了还没签到，也没取消，建议打个电话确认。",
                metrics = buildList {
                    // An empty appointment time drops only its own metric. The minutes-past metric
                    // below is always added.
                    if (appointmentTime.isNotEmpty()) add(XiaopuCardMetric("预约", appointmentTime, XiaopuCardTone.NEUTRAL))
                    // The appointment block below keeps only the project and doctor rows that have
                    // values, and is then removed if it reports empty. With neither value the card
                    // has no blocks and `isExpandable` is false.
                    add(
                        XiaopuCardMetric(
                            label = "已过",
                            value = "${p.int("overdueMinutes")} 分钟",
                            tone = XiaopuCardTone.URGENT,
                        ),
                    )
                },
                blocks = listOf(
                    XiaopuCardBlock(
                        title = "预约信息",
                        rows = listOf(
                            XiaopuCardRow("预约项目", p.text("appointmentProject")),
                            XiaopuCardRow("预约医生", p.text("doctorName")),
                        ).filter { it.value.isNotEmpty() },
                    ),
                ).filter { !it.isEmpty },
            )
        }

        /* m6_recording_invalid_self：本人录音被判无效 */
        private fun recordingInvalidSelf(p: XiaopuCardPayload): XiaopuNotificationPresentation {
            // `roleLabel` turns the raw recording role into a scene label. An empty result
            // suppresses the scene metric below.
            val scene = XiaopuCardText.roleLabel(p.text("recordingRole"))
            // The reason text is shown verbatim and is never mapped or translated.
            val reason = p.text("reason")
            // Both metrics here are free-text and may be long, which is why this card and the
            // leader variant set the vertical metric axis.
            return XiaopuNotificationPresentation(
                icon = XiaopuCardIcon.MIC_OFF,
                tone = XiaopuCardTone.URGENT,
                groupLabel = "录音质量",
                title = "这条录音被判无效",
                subtitle = p.patientLine,
                message = "这次沟通没有留下有效录音，可以到患者详情里补录一段。",
                metrics = buildList {
                    // "沟通" is appended to the label, so a label of X shows as "X沟通".
                    if (scene.isNotEmpty()) add(XiaopuCardMetric("录音场景", "${scene}沟通", XiaopuCardTone.NEUTRAL))
                    if (reason.isNotEmpty()) add(XiaopuCardMetric("无效原因", reason, XiaopuCardTone.NEUTRAL))
                },
                metricsAxis = XiaopuMetricAxis.VERTICAL,
                footnote = XiaopuCardText.READ_ONLY_FOOTNOTE,
            )
        }

        /* m7_recording_invalid_leader：员工录音被判无效，提醒上级关注 */
        private fun recordingInvalidLeader(p: XiaopuCardPayload): XiaopuNotificationPresentation {
            // The owner is the staff member whose recording failed. The name appears only as a
            // metric and never in the message.
            val owner = p.text("ownerName")
            val reason = p.text("reason")
            val scene = XiaopuCardText.roleLabel(p.text("recordingRole"))
            // The scene is placed inside the message here, unlike the self card, which shows it as
            // a metric.
            return XiaopuNotificationPresentation(
                icon = XiaopuCardIcon.WAVE,
                tone = XiaopuCardTone.URGENT,
                groupLabel = "录音质量",
                title = "员工录音被判无效",
                subtitle = p.patientLine,
                message = if (scene.isEmpty()) {
                    "这次沟通没有留下有效录音，需要你关注。"
                } else {
                    "这次${scene}沟通没有留下有效录音，需要你关注。"
                },
                metrics = buildList {
                    if (owner.isNotEmpty()) add(XiaopuCardMetric("录音人", owner, XiaopuCardTone.NEUTRAL))
                    if (reason.isNotEmpty()) add(XiaopuCardMetric("无效原因", reason, XiaopuCardTone.NEUTRAL))
                },
                metricsAxis = XiaopuMetricAxis.VERTICAL,
                footnote = XiaopuCardText.READ_ONLY_FOOTNOTE,
            )
        }

        /* m8_daily_completion_summary：当日任务完成情况汇总 */
        private fun dailyCompletionSummary(p: XiaopuCardPayload): XiaopuNotificationPresentation {
            // The rate is compared against 90.0 as a percentage. For example, 89.9 gives the
            // urgent tone and 90.0 or above gives the positive tone.
            val rate = p.double("completionRate")
            // The card tone is positive whatever the rate; only the rate metric switches to
            // urgent.
            return XiaopuNotificationPresentation(
                icon = XiaopuCardIcon.CHART,
                tone = XiaopuCardTone.POSITIVE,
                groupLabel = "工作节奏",
                title = "今日完成情况",
                subtitle = XiaopuCardText.dailyLine(p.text("businessDate"), p.text("recipientRole")),
                message = "今天的任务完成情况已经汇总好了。",
                metrics = listOf(
                    XiaopuCardMetric(
                        label = "完成率",
                        value = XiaopuCardText.percent(rate),
                        tone = if (rate >= 90.0) XiaopuCardTone.POSITIVE else XiaopuCardTone.URGENT,
                    ),
                    XiaopuCardMetric("有效完成", p.int("numerator").toString(), XiaopuCardTone.NEUTRAL),
                    XiaopuCardMetric("任务基数", p.int("denominator").toString(), XiaopuCardTone.NEUTRAL),
                ),
                blocks = listOf(
                    XiaopuCardBlock(
                        title = "扣分项",
                        rows = buildList {
                            // These four deduction rows are added unconditionally, so the
                            // deduction block always has rows and always survives the empty-block
                            // filter.
                            add(XiaopuCardRow("无效录音", p.int("invalid").toString()))
                            add(XiaopuCardRow("自己卡住", p.int("stuck").toString()))
                            add(XiaopuCardRow("超时完成", p.int("overtime").toString()))
                            add(XiaopuCardRow("被卡未完成", p.int("unfinished").toString()))
                            // 旧数据没有这些字段时省略，不显示 0
                            if (p.has("abandoned") || p.has("cancelled") || p.has("noAction")) {
                                // If any one of the three keys exists, all three rows are added. A
                                // key missing from that trio still gets a row, holding whatever
                                // `int` returns for it.
                                add(XiaopuCardRow("已放弃", p.int("abandoned").toString()))
                                add(XiaopuCardRow("已取消", p.int("cancelled").toString()))
                                add(XiaopuCardRow("当日未操作", p.int("noAction").toString()))
                            }
                        },
                    ),
                    XiaopuCardBlock(
                        title = "被谁卡住",
                        entries = p.objects("blockedBy").map { item ->
                            val blocked = XiaopuCardPayload(item)
                            // Each element of `blockedBy` is wrapped in its own payload, so its
                            // keys are read relative to that item and not the outer card.
                            XiaopuCardEntry(
                                title = blocked.text("patientName", "患者"),
                                subtitle = XiaopuCardText.recordNoLine(blocked.text("medicalRecordNo")),
                                tags = buildList {
                                    // The node name gets the "前置节点" prefix, while the blocker name
                                    // is shown bare. For example, node "拍片" and blocker "张医生" give
                                    // the tags "前置节点 拍片" and "张医生".
                                    val node = blocked.text("nodeName")
                                    if (node.isNotEmpty()) add("前置节点 $node")
                                    val blocker = blocked.text("blockerName")
                                    if (blocker.isNotEmpty()) add(blocker)
                                },
                            )
                        },
                    ),
                ).filter { !it.isEmpty },
            )
        }

        /* m9_daily_patient_brief：今日到店患者简报 */
        private fun dailyPatientBrief(p: XiaopuCardPayload): XiaopuNotificationPresentation {
            // Only the exact status "generated" counts as ready, and it changes only the
            // placeholder shown when a patient has no `aiAdvice`.
            val aiReady = p.text("aiStatus") == "generated"
            // This count is updated as a side effect inside the `map` below, so it is read only
            // after `entries` has been built.
            var firstVisitCount = 0
            val entries = p.objects("patients").map { item ->
                val patient = XiaopuCardPayload(item)
                val category = patient.text("initialOrFollowup")
                // The match is exact, so "复诊", an empty value or any other text does not add to
                // the first-visit count.
                if (category == "初诊") firstVisitCount++
                XiaopuCardEntry(
                    title = patient.text("patientName", "患者"),
                    subtitle = XiaopuCardText.recordNoLine(patient.text("medicalRecordNo")),
                    tags = buildList {
                        // Tag order per patient is category, then gender/age, then visit, doctor,
                        // consultant, source, and finally each concern.
                        if (category.isNotEmpty()) add(category)
                        val gender = patient.text("gender")
                        val age = patient.text("age")
                        // One tag is made from whichever of gender and age exist. Gender "女" and
                        // age "35" give "女 · 35", and gender alone gives "女". With both missing,
                        // no tag is added.
                        if (gender.isNotEmpty() || age.isNotEmpty()) {
                            add(listOf(gender, age).filter { it.isNotEmpty() }.joinToString(" · "))
                        }
                        // 预约时间和项目合成一行
                        val visit = listOf(patient.text("appointmentTime"), patient.text("appointmentProject"))
                            .filter { it.isNotEmpty() }.joinToString(" ")
                        // Time and project are joined with a space. "10:30" and "种植" give "10:30
                        // 种植", and either part alone is used by itself.
                        if (visit.isNotEmpty()) add(visit)
                        patient.text("doctor").takeIf { it.isNotEmpty() }?.let { add(it) }
                        patient.text("consultant").takeIf { it.isNotEmpty() }?.let { add(it) }
                        patient.text("source").takeIf { it.isNotEmpty() }?.let { add(it) }
                        // Concerns are added one tag each, after the single-value tags.
                        addAll(patient.strings("concerns"))
                    },
                    // 就诊消费记录
                    rows = buildList {
                        // The visit-consumption object is wrapped separately. The `has` checks
                        // mean a missing count or amount adds no row at all instead of a zero.
                        val payment = XiaopuCardPayload(patient.obj("visitConsumption"))
                        if (payment.has("visitCount")) {
                            add(XiaopuCardRow("就诊次数", payment.int("visitCount").toString()))
                        }
                        if (payment.has("cumulativePaid")) {
                            add(
                                XiaopuCardRow(
                                    "累计实收",
                                    XiaopuCardText.amount(payment.double("cumulativePaid")),
                                ),
                            )
                        }
                        // The first-visit date is shown only when non-empty, and is passed through
                        // `chineseDate` for display.
                        payment.text("firstVisitDate").takeIf { it.isNotEmpty() }?.let {
                            add(XiaopuCardRow("首诊", XiaopuCardText.chineseDate(it)))
                        }
                        // Only the first previous treatment plan is summarised. For example, a
                        // count of 2 and an amount formatted by `amount` give "2 项 / <amount>".
                        // Any further plans are not shown.
                        patient.objects("previousTreatmentPlans").firstOrNull()?.let { plan ->
                            val planPayload = XiaopuCardPayload(plan)
                            add(
                                XiaopuCardRow(
                                    "未执行方案",
                                    "${planPayload.int("unexecutedCount")} 项 / ${
                                        XiaopuCardText.amount(planPayload.double("unexecutedAmount"))
                                    }",
                                ),
                            )
                        }
                    },
                    // 需求、画像、既往诊断和做过的项目
                    notes = buildList {
                        // Each note is added only when its text or joined list is non-empty, so a
                        // patient with none of them gets an empty notes list.
                        patient.text("mainNeed").takeIf { it.isNotEmpty() }?.let { add(XiaopuCardRow("主要需求", it)) }
                        patient.text("profileSummary").takeIf { it.isNotEmpty() }?.let { add(XiaopuCardRow("患者画像", it)) }
                        // Diagnoses are joined with "；" and completed projects with "、", each into
                        // a single row.
                        patient.strings("priorDiagnoses").joinToString("；").takeIf { it.isNotEmpty() }?.let {
                            add(XiaopuCardRow("既往诊断", it))
                        }
                        patient.strings("completedProjects").joinToString("、").takeIf { it.isNotEmpty() }?.let {
                            add(XiaopuCardRow("做过的项目", it))
                        }
                    },
                    advice = patient.text("aiAdvice").ifEmpty {
                        // Supplied advice always wins. Without it, the text is "AI 建议生成中" while
                        // the AI status is not "generated", and empty once it is.
                        if (aiReady) "" else "AI 建议生成中"
                    },
                    entryId = patient.text("patientId"),
                )
            }
            // The patient count is the number of entries in `patients`. With no patients it shows
            // "0 位" and the only block is filtered out, so the card does not expand.
            return XiaopuNotificationPresentation(
                icon = XiaopuCardIcon.SPARKLE,
                tone = XiaopuCardTone.POSITIVE,
                groupLabel = "工作节奏",
                title = "今日患者简报",
                subtitle = XiaopuCardText.dailyLine(p.text("businessDate"), p.text("recipientRole")),
                message = "今天这些患者到店，展开可以逐个看画像和 AI 沟通建议。",
                metrics = buildList {
                    // The first-visit metric appears only when at least one patient was counted.
                    add(
                        XiaopuCardMetric(
                            "今日患者",
                            "${entries.size} 位",
                            XiaopuCardTone.POSITIVE,
                        ),
                    )
                    // 初诊人数按 initialOrFollowup 统计
                    if (firstVisitCount > 0) add(XiaopuCardMetric("初诊", "$firstVisitCount 位", XiaopuCardTone.NEUTRAL))
                },
                blocks = listOf(XiaopuCardBlock(entries = entries)).filter { !it.isEmpty },
            )
        }

        /* m10_doctor_done_consult_brief：医生看诊结束，给咨询的建议 */
        private fun doctorDoneConsultBrief(p: XiaopuCardPayload): XiaopuNotificationPresentation {
            // The helper returns null for empty text so that `listOfNotNull` drops that section.
            // Block order is fixed: the four text sections, then concerns as tags, then numbered
            // talking points, gaps and evidence.
            fun section(title: String, text: String) =
                if (text.isEmpty()) null else XiaopuCardBlock(title = title, paragraphs = listOf(text))
            return XiaopuNotificationPresentation(
                icon = XiaopuCardIcon.STETHO,
                tone = XiaopuCardTone.POSITIVE,
                groupLabel = "转化赋能",
                title = "医生看完了，咨询建议已生成",
                subtitle = p.patientLine,
                message = "开始咨询前，先看一眼医生讲了什么、患者顾虑在哪。",
                blocks = listOfNotNull(
                    section("医生诊断要点", p.text("clinicalSummary")),
                    section("治疗方案", p.text("plan")),
                    section("沟通概要", p.text("communicationSummary")),
                    section("沟通评估", p.text("evaluation")),
                    p.strings("concerns").takeIf { it.isNotEmpty() }
                        ?.let { XiaopuCardBlock(title = "患者顾虑", tags = it) },
                    p.strings("nextTalkingPoints").takeIf { it.isNotEmpty() }?.let { hearts ->
                        XiaopuCardBlock(
                            title = "下一步怎么说",
                            // 每条前加从 1 开始的序号
                            paragraphs = hearts.mapIndexed { index, point -> "${index + 1}\u3000$point" },
                        )
                    },
                    p.strings("gaps").takeIf { it.isNotEmpty() }?.let {
                        // Each gap becomes its own paragraph, without numbering.
                        XiaopuCardBlock(title = "还缺什么", paragraphs = it)
                    },
                    p.strings("evidence").takeIf { it.isNotEmpty() }?.let {
                        // Evidence items are likewise one paragraph each, unnumbered, and this
                        // block always comes last.
                        XiaopuCardBlock(title = "依据", paragraphs = it)
                    },
                ),
            )
        }

        /**
         * A null or blank title falls back to "小普提醒", and a null body becomes an empty message.
         * This is the only builder that uses the caller's title and body.
         */
        private fun fallback(title: String?, body: String?, p: XiaopuCardPayload) =
            XiaopuNotificationPresentation(
                icon = XiaopuCardIcon.BELL,
                tone = XiaopuCardTone.NEUTRAL,
                groupLabel = "小普提醒",
                title = title.orEmpty().ifBlank { "小普提醒" },
                subtitle = p.patientLine,
                message = body.orEmpty(),
                primaryAction = p.taskAction,
            )
    }
}
