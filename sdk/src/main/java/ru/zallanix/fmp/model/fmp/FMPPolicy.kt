/*
 * Declares a service that supplies a logging policy: fetch and send flags with schedules, level,
 * size limits, a sensitivity flag and outputs. log may be null.
 */
package ru.zallanix.fmp.model.fmp

import ru.zallanix.fmp.FMPLog
import ru.zallanix.fmp.model.service.Service

interface FMPPolicy : Service {

    data class LogPolicy(
        val isFetchSchedule: Boolean,
        val fetchSchedule: String,
        val isSendSchedule: Boolean,
        val sendSchedule: String,
        val level: FMPLog.Level,
        val sizeSend: Int,
        val sizeMax: Int,
        val isLogSensitive: Boolean,
        val output: List<FMPLog.Output>
    )

    val log: LogPolicy?

}
