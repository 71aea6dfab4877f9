package ru.zallanix.fmp.model.cron

import java.time.LocalDateTime
import java.time.ZoneId

import ru.zallanix.fmp.model.Util

object Cron {

    // Next run time in epoch millis for "minute hour days ..." expression, or null if it can't be parsed
    fun parse(cron : String): Long? {
        var time : Long? = null

        try {
            Util.log(this, "parse(cron = $cron)")
            val parts = cron.split(' ')
            val isRelative = parts[0].startsWith("*/") || parts[1].startsWith("*/")
            val minute = parts[0].removePrefix("*/").toIntOrNull() ?: 0
            val hour = parts[1].removePrefix("*/").toIntOrNull() ?: 0
            val days = parts[2].split(',').mapNotNull { it.toIntOrNull() }.sorted()

            time = if(isRelative) {
                var dt = LocalDateTime.now()
                dt = dt.plusHours(hour.toLong())
                dt = dt.plusMinutes(minute.toLong())
                dt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            } else {
                var dt = LocalDateTime.now()
                var day = 0
                var isThisMonth = true

                if(!parts[2].contains('*') && days.isNotEmpty()) {
                    for ( i in days) {
                        // Only days after today count, so with today the 10th, "5,20" picks the
                        // 20th and "5,10" falls back to the 5th of next month.
                        if(i > dt.dayOfMonth && i <= dt.toLocalDate().lengthOfMonth()) {
                            day = i
                            break
                        }
                    }

                    if (day == 0) {
                        day = days[0]
                        isThisMonth = false
                    }
                }

                if(!isThisMonth)
                    dt = dt.plusMonths(1)

                if(day > 0) {
                    // A day the month lacks, such as 31 in April, moves to its last day.
                    dt = dt.withDayOfMonth(minOf(day, dt.toLocalDate().lengthOfMonth()))
                } else {
                    // Without a day list, a time at or before now moves to tomorrow.
                    val isPast = (dt.hour > hour) || (dt.hour == hour && dt.minute >= minute)
                    if(isPast)
                        dt = dt.plusDays(1)
                }

                // Seconds and nanoseconds stay as they are in now.
                dt = dt.withHour(hour)
                dt = dt.withMinute(minute)
                dt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            }
        } catch (e : Exception) {
            Util.log(this, "parseCron(cron = $cron)", e)
        }

        return time
    }
}
