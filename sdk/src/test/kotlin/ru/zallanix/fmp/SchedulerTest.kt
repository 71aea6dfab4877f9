/*
 * Checks that FMPScheduler runs actions scheduled with delay 0. It also checks that an action can
 * schedule itself again, and that other actions keep running after one throws.
 */
package ru.zallanix.fmp

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zallanix.fmp.model.fmp.FMPScheduler

@RunWith(RobolectricTestRunner::class)
class SchedulerTest {

    /** An action may schedule the next run itself, and one that throws stops no other. */
    @Test
    fun actionsRescheduleAndFailAlone() {
        val scheduler = FMPScheduler().apply { interval = 10 }
        val runs = CountDownLatch(3)
        // Counts down and reschedules itself while the latch is above 0, so it runs three times in
        // all.
        fun again() {
            runs.countDown()
            if (runs.count > 0) scheduler.schedule(0, ::again)
        }
        // This action is scheduled first and throws; the latch must still reach 0 within 5 s.
        scheduler.schedule(0) { throw IllegalStateException("failed action") }
        scheduler.schedule(0, ::again)
        assertTrue(runs.await(5, TimeUnit.SECONDS))
        scheduler.cancel()
    }
}
