/*
 * Runs actions at or after given epoch-millisecond times on a background coroutine loop. schedule
 * adds a time/action pair to a list that both threads lock on, and starts the polling job on first
 * use. The job wakes every interval milliseconds, runs each due action and drops it. cancel
 * empties the list and stops the job, so the next schedule starts a new one. parseCron turns a
 * three-field minute/hour/days text into an epoch time in the units schedule takes.
 */
package ru.zallanix.fmp.model.fmp

import java.time.LocalDateTime
import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import ru.zallanix.fmp.model.Util

class FMPScheduler {

    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Read on each pass of the loop, so a change applies after the current delay ends.
     */
    var interval = 1000L
    private val actions = mutableListOf<Pair<Long, () -> Unit>>()

    private var job : Job? = null

    fun schedule(time: Long, action: () -> Unit) {

        Util.log(this, "schedule(time = $time)")

        synchronized(actions) {

            actions.add(Pair(time, action))

        }

        // The loop keeps running after the list empties, until cancel.
        if (job == null) job = start()

    }

    fun cancel() {

        Util.log(this, "cancel()")

        synchronized(actions) {

            actions.clear()

        }

        job?.cancel()

        job = null

    }

    companion object {

        // Returns the next run time in epoch millis for a "minute hour days" expression, or null if it cannot be parsed
        fun parseCron(cron: String) : Long? {

            return try {

                Util.log(this, "parseCron(cron = $cron)")

                val parts = cron.split(' ')

                val relative = parts[0].startsWith("*/") && parts[1].startsWith("*/")

                // A "*" or any non-number field gives 0.
                val minute = parts[0].removePrefix("*/").toIntOrNull() ?: 0
                val hour = parts[1].removePrefix("*/").toIntOrNull() ?: 0

                // Sorted so the first later day this month is found, and days[0] is the earliest
                // day of next month.
                val days = parts[2].split(',').mapNotNull { it.toIntOrNull() }.sorted()

                if (relative) {

                    LocalDateTime
                            .now()
                            .plusHours(hour.toLong())
                            .plusMinutes(minute.toLong())
                            .atZone(ZoneId.systemDefault())
                            .toInstant()
                            .toEpochMilli()

                } else {

                    var now = LocalDateTime.now()
                    var dayOfMonth = 0
                    var sameMonth = true

                    if (!parts[2].contains('*') && days.isNotEmpty()) {

                        for (day in days) {

                            // Today never counts, even if its hour is still ahead: on the 20th
                            // with "5,25" the 25th is picked, and on the 28th the 5th of next
                            // month.
                            if (day > now.dayOfMonth && day <= now.toLocalDate().lengthOfMonth()) {

                                dayOfMonth = day

                                break

                            }

                        }

                        if (dayOfMonth == 0) {

                            dayOfMonth = days[0]

                            sameMonth = false

                        }

                    }

                    if (!sameMonth) now = now.plusMonths(1)

                    if (dayOfMonth > 0) {

                        // A day the month lacks, such as 31 in April, moves to its last day.
                        now = now.withDayOfMonth(minOf(dayOfMonth, now.toLocalDate().lengthOfMonth()))

                    } else {

                        // With no day list: at 14:10 with "0 9 *", past is true, so the result is
                        // tomorrow at 09:00.
                        val past = now.hour > hour || (now.hour == hour && now.minute >= minute)

                        if (past) now = now.plusDays(1)

                    }

                    // Seconds and nanoseconds keep their current values.
                    now = now.withHour(hour)
                    now = now.withMinute(minute)

                    now.atZone(ZoneId.systemDefault())
                            .toInstant()
                            .toEpochMilli()

                }

            } catch (e: Exception) {

                // Fewer than three fields, or an invalid hour, ends up here.
                Util.log(this, "parseCron(cron = $cron)", e)

                null

            }

        }

    }

    private fun start() = scope.launch {

        Util.log(this, "start()")

        while (isActive) {

            synchronized(actions) {

                val now = System.currentTimeMillis()

                // A copy is walked, so an action may schedule again while the loop runs.
                val iterator = actions.toList().iterator()

                while (iterator.hasNext()) {

                    val action = iterator.next()

                    // Actions run while the lock is held, so a schedule call from another thread
                    // waits for the pass to end.
                    if (now >= action.first) {

                        // An action that throws is logged, so the loop goes on with the others.
                        try { action.second.invoke() } catch (e: Exception) { Util.log(this, "start()", e) }

                        // A pair added during the action is not in the copy, so it runs on a later
                        // pass at the earliest.
                        actions.remove(action)

                    }

                }

            }

            // An action due between passes runs up to interval milliseconds late.
            delay(interval)

        }

    }

}
