/*
 * The two recording kinds that roles grant and tenant flags enable.
 */
package com.lorvetec.workbench.android.audio

/** 开关台录音任务类型：咨询 / 医生。 */
internal enum class RecordingSwitchboardKind {
    CONSULTATION,
    DOCTOR,
}
