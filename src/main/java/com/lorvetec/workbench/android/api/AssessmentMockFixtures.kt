/*
 * Holds two complete assessment records as one JSON text, keyed "child" and "zero". The "child"
 * record has one photo and two findings: one tied to tooth 75 and one covering an area. The "zero"
 * record is the empty case, with no photos, no findings and noIssueConfirmed set to true. Each
 * record has the same top-level fields, a nested report, and a capture block that lists the photos
 * again with the findings recorded on each one. Many values refer to each other, so editing one
 * field usually means editing its partners too.
 */
package com.lorvetec.workbench.android.api

/**
 * In the child record the counts agree with the lists. report.numbers.problemTotal and the
 * top-level findingCount are 2 because findings has two entries. toothCount is 1 because only the
 * first finding has a non-empty toothCode, and regionCount is 1 for the finding whose region is
 * "area". Every finding's photoId, "problem-photo", matches the id in photos and in
 * capture.photos, and toothChart.marked lists code 75 with that finding's issueTag. In the zero
 * record all of these counts are 0 and all of these lists are empty. The report summary text is
 * repeated in the top-level summary and reportSummary.
 */
object AssessmentMockFixtures {
    /**
     * homeCare repeats the beforeVisit lines in the same order, with titles alternating between
     * the two findings. askDoctorItems pairs each askDoctor line, in order, with a matching label
     * and source. The flat lists and the itemised lists must therefore stay in step. Each homeCare
     * source is also the single entry of its sources list. The text is a Kotlin raw string, so
     * backslashes stay literal and quotes need no escaping. A dollar sign followed by a name or
     * brace would still be read as a template, and the JSON has none. The value starts with a
     * newline after the opening quotes, which JSON parsers skip as whitespace.
     */
    const val raw = """
{
  "child": {
    "id": "assessment-child",
    "publicToken": "test-token-child",
    "customerAuthPath": "/spot-assessment/test-token-child",
    "siteId": "test-site",
    "siteName": "测试社区点位",
    "siteType": "长期驻点",
    "patientId": null,
    "operatorId": "",
    "operatorName": "测试销售",
    "customerName": "测试孩子",
    "rawCustomerName": "测试孩子",
    "gender": "女",
    "age": "8",
    "phone": "",
    "phoneAuthorized": false,
    "phoneRelation": "self",
    "wechatAdded": false,
    "status": "已评估完成",
    "source": "长期驻点",
    "photos": [
      {
        "id": "problem-photo",
        "angle": "问题牙照片",
        "url": "https://example.test/problem.jpg",
        "findingLabel": "75 蛀牙（龋齿）"
      }
    ],
    "manualAnnotations": [],
    "report": {
      "schemaVersion": 2,
      "mode": "manual",
      "dentitionStage": "mixed",
      "copyVersion": "2026-09-12",
      "numbers": {
        "problemTotal": 2,
        "toothCount": 1,
        "regionCount": 1
      },
      "findings": [
        {
          "id": "18151867-ce5d-5c03-848e-73fc5cea1442",
          "toothCode": "75",
          "toothLabel": "左下第二颗乳磨牙",
          "region": "",
          "issueTag": "tooth.caries_suspected",
          "issueLabel": "蛀牙（龋齿）",
          "scope": "tooth",
          "toothKind": "deciduous",
          "toothClass": "primary_molar",
          "photoId": "problem-photo",
          "photoIds": [
            "problem-photo"
          ],
          "photoUrls": [
            "https://example.test/problem.jpg"
          ],
          "segments": {
            "observed": "这是孩子后面的乳磨牙，一般要到9到12岁左右才换，还替下面的恒牙占着位置。照片上沟里或牙缝处有颜色变深、缺损的地方，现场记录为可能的蛀牙。",
            "meaning": "乳牙外层薄，蛀起来通常比恒牙快。乳磨牙之间接触面宽，牙缝里的蛀牙从外面常常看不全，孩子早期一般不喊疼。范围和深浅，医生会结合检查判断。",
            "ifUntreated": "乳磨牙蛀了可能慢慢靠近牙神经，有的会引起疼痛或牙龈鼓包；过早坏掉或缺失，还可能影响下面恒牙的位置。早一点查清楚，选择通常更多。",
            "nextStep": "建议到院查清范围和深浅。常见做法有补牙、戴预成冠；离牙神经近的，要评估能否保留牙神经，或做乳牙根管治疗。治疗安排要结合孩子的年龄和配合情况。"
          }
        },
        {
          "id": "e5129f27-65db-5f01-95cb-16f9861a537e",
          "toothCode": "",
          "toothLabel": "区域",
          "region": "area",
          "issueTag": "periodontal.calculus_suspected",
          "issueLabel": "牙结石、软垢",
          "scope": "area",
          "toothKind": "",
          "toothClass": "area",
          "photoId": "problem-photo",
          "photoIds": [
            "problem-photo"
          ],
          "photoUrls": [
            "https://example.test/problem.jpg"
          ],
          "segments": {
            "observed": "照片上牙齿表面、靠近牙龈的地方有黄白色或深色的沉积，看起来是软垢或牙结石。下门牙内侧、上排后牙靠脸颊的一侧最常见。",
            "meaning": "软垢是没刷干净留下的细菌和食物残渣，时间长了可能变硬成牙结石。牙结石表面粗糙，更容易粘细菌，靠刷牙刷不掉；它会刺激牙龈，通常不疼，所以容易被忽略。",
            "ifUntreated": "牙结石一般不会自己消失，积得越多，牙龈越容易发炎出血；有的人会慢慢往牙龈下面发展，影响到牙周。早一点清理，处理通常更简单。",
            "nextStep": "建议到院看清牙结石的范围，并检查牙龈出血和牙周的情况。常见做法是洗牙，同时指导刷牙和用牙线的方法。之后多久复查、多久洗一次，请医生根据检查结果建议。"
          }
        }
      ],
      "toothChart": {
        "stage": "mixed",
        "marked": [
          {
            "code": "75",
            "tags": [
              "tooth.caries_suspected"
            ]
          }
        ]
      },
      "beforeVisit": [
        "家长早晚帮孩子刷牙，乳磨牙的沟里和靠牙龈处多刷几下。",
        "刷牙时把牙刷斜对着牙龈边缘，小幅度来回刷。",
        "帮孩子用牙线清理乳磨牙之间的牙缝。",
        "每天用牙线，把牙缝里的软垢带出来。",
        "少给孩子吃黏牙的糖和零食。"
      ],
      "homeCare": [
        {
          "title": "蛀牙 · 75",
          "body": "家长早晚帮孩子刷牙，乳磨牙的沟里和靠牙龈处多刷几下。",
          "source": {
            "issueTag": "tooth.caries_suspected",
            "toothClass": "primary_molar"
          },
          "sources": [
            {
              "issueTag": "tooth.caries_suspected",
              "toothClass": "primary_molar"
            }
          ],
          "urgent": false
        },
        {
          "title": "牙结石、软垢 · 区域",
          "body": "刷牙时把牙刷斜对着牙龈边缘，小幅度来回刷。",
          "source": {
            "issueTag": "periodontal.calculus_suspected",
            "toothClass": "area"
          },
          "sources": [
            {
              "issueTag": "periodontal.calculus_suspected",
              "toothClass": "area"
            }
          ],
          "urgent": false
        },
        {
          "title": "蛀牙 · 75",
          "body": "帮孩子用牙线清理乳磨牙之间的牙缝。",
          "source": {
            "issueTag": "tooth.caries_suspected",
            "toothClass": "primary_molar"
          },
          "sources": [
            {
              "issueTag": "tooth.caries_suspected",
              "toothClass": "primary_molar"
            }
          ],
          "urgent": false
        },
        {
          "title": "牙结石、软垢 · 区域",
          "body": "每天用牙线，把牙缝里的软垢带出来。",
          "source": {
            "issueTag": "periodontal.calculus_suspected",
            "toothClass": "area"
          },
          "sources": [
            {
              "issueTag": "periodontal.calculus_suspected",
              "toothClass": "area"
            }
          ],
          "urgent": false
        },
        {
          "title": "蛀牙 · 75",
          "body": "少给孩子吃黏牙的糖和零食。",
          "source": {
            "issueTag": "tooth.caries_suspected",
            "toothClass": "primary_molar"
          },
          "sources": [
            {
              "issueTag": "tooth.caries_suspected",
              "toothClass": "primary_molar"
            }
          ],
          "urgent": false
        }
      ],
      "askDoctor": [
        "补牙还是戴预成冠，各自怎么考虑？",
        "我的牙结石只在表面，还是长到了牙龈下面？",
        "如果离牙神经近，能不能保留牙神经？",
        "我刷牙时哪些地方总是没刷到？",
        "其他乳牙有没有也开始蛀？"
      ],
      "askDoctorItems": [
        {
          "label": "蛀牙 · 75",
          "text": "补牙还是戴预成冠，各自怎么考虑？",
          "source": {
            "issueTag": "tooth.caries_suspected",
            "toothClass": "primary_molar"
          }
        },
        {
          "label": "牙结石、软垢 · 区域",
          "text": "我的牙结石只在表面，还是长到了牙龈下面？",
          "source": {
            "issueTag": "periodontal.calculus_suspected",
            "toothClass": "area"
          }
        },
        {
          "label": "蛀牙 · 75",
          "text": "如果离牙神经近，能不能保留牙神经？",
          "source": {
            "issueTag": "tooth.caries_suspected",
            "toothClass": "primary_molar"
          }
        },
        {
          "label": "牙结石、软垢 · 区域",
          "text": "我刷牙时哪些地方总是没刷到？",
          "source": {
            "issueTag": "periodontal.calculus_suspected",
            "toothClass": "area"
          }
        },
        {
          "label": "蛀牙 · 75",
          "text": "其他乳牙有没有也开始蛀？",
          "source": {
            "issueTag": "tooth.caries_suspected",
            "toothClass": "primary_molar"
          }
        }
      ],
      "noIssueConfirmed": false,
      "summary": "本次现场共记录 2 个问题，涉及 1 颗牙。",
      "recordNote": "本报告基于现场工作人员对口内照片的观察记录，非诊疗意见。",
      "disclaimer": "本报告基于现场工作人员对口内照片的观察记录，用于口腔健康沟通，不构成医学诊断、处方或治疗方案；最终诊断与处理方案以医生面诊和必要检查为准。",
      "nonDiagnosticDisclaimer": "本报告基于现场工作人员对口内照片的观察记录，用于口腔健康沟通，不构成医学诊断、处方或治疗方案；最终诊断与处理方案以医生面诊和必要检查为准。"
    },
    "summary": "本次现场共记录 2 个问题，涉及 1 颗牙。",
    "reportSummary": "本次现场共记录 2 个问题，涉及 1 颗牙。",
    "overallScore": 0,
    "pdfUrl": "",
    "pdfStatus": "",
    "advisorQrUrl": "",
    "advisorQrStatus": "",
    "advisorQrError": "",
    "welcomeMessage": "您的口腔健康评估报告已生成，医生会结合面诊为您解读。",
    "wechatPdfStatus": "",
    "wechatPdfSentAt": "",
    "createdAt": "2026-10-06 10:00:00",
    "updatedAt": "2026-10-06 10:00:00",
    "schemaVersion": 2,
    "findingCount": 2,
    "toothCount": 1,
    "progress": "unarchived",
    "capture": {
      "dentitionStage": "mixed",
      "noIssueConfirmed": false,
      "photos": [
        {
          "id": "problem-photo",
          "angle": "问题牙照片",
          "url": "https://example.test/problem.jpg",
          "findings": [
            {
              "toothCode": "75",
              "region": "",
              "issueTag": "tooth.caries_suspected"
            },
            {
              "toothCode": "",
              "region": "area",
              "issueTag": "periodontal.calculus_suspected"
            }
          ]
        }
      ]
    },
    "clinicName": "测试口腔",
    "reportNumber": "PG-TESTASSESSMENT-20261006-ESSMENTCHILD",
    "assessmentDate": "2026-10-06"
  },
  "zero": {
    "id": "assessment-zero",
    "publicToken": "test-token-zero",
    "customerAuthPath": "/spot-assessment/test-token-zero",
    "siteId": "test-site",
    "siteName": "测试社区点位",
    "siteType": "长期驻点",
    "patientId": null,
    "operatorId": "",
    "operatorName": "测试销售",
    "customerName": "零问题孩子",
    "rawCustomerName": "零问题孩子",
    "gender": "女",
    "age": "5",
    "phone": "",
    "phoneAuthorized": false,
    "phoneRelation": "self",
    "wechatAdded": false,
    "status": "已评估完成",
    "source": "长期驻点",
    "photos": [],
    "manualAnnotations": [],
    "report": {
      "schemaVersion": 2,
      "mode": "manual",
      "dentitionStage": "primary",
      "copyVersion": "2026-09-12",
      "numbers": {
        "problemTotal": 0,
        "toothCount": 0,
        "regionCount": 0
      },
      "findings": [],
      "toothChart": {
        "stage": "primary",
        "marked": []
      },
      "beforeVisit": [],
      "homeCare": [],
      "askDoctor": [],
      "askDoctorItems": [],
      "noIssueConfirmed": true,
      "summary": "本次现场未记录需要关注的问题，建议定期口腔检查。",
      "recordNote": "本报告基于现场工作人员对口内照片的观察记录，非诊疗意见。",
      "disclaimer": "本报告基于现场工作人员对口内照片的观察记录，用于口腔健康沟通，不构成医学诊断、处方或治疗方案；最终诊断与处理方案以医生面诊和必要检查为准。",
      "nonDiagnosticDisclaimer": "本报告基于现场工作人员对口内照片的观察记录，用于口腔健康沟通，不构成医学诊断、处方或治疗方案；最终诊断与处理方案以医生面诊和必要检查为准。"
    },
    "summary": "本次现场未记录需要关注的问题，建议定期口腔检查。",
    "reportSummary": "本次现场未记录需要关注的问题，建议定期口腔检查。",
    "overallScore": 0,
    "pdfUrl": "",
    "pdfStatus": "",
    "advisorQrUrl": "",
    "advisorQrStatus": "",
    "advisorQrError": "",
    "welcomeMessage": "您的口腔健康评估报告已生成，医生会结合面诊为您解读。",
    "wechatPdfStatus": "",
    "wechatPdfSentAt": "",
    "createdAt": "2026-10-06 10:00:00",
    "updatedAt": "2026-10-06 10:00:00",
    "schemaVersion": 2,
    "findingCount": 0,
    "toothCount": 0,
    "progress": "unarchived",
    "capture": {
      "dentitionStage": "primary",
      "noIssueConfirmed": true,
      "photos": []
    },
    "clinicName": "测试口腔",
    "reportNumber": "PG-TESTASSESSMENT-20261006-SESSMENTZERO",
    "assessmentDate": "2026-10-06"
  }
}
"""
}
