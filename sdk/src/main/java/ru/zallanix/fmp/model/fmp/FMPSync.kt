/*
 * Gives mutual exclusion keyed by action name: lock polls every 100 ms until the name is free and
 * then claims it in a shared set, unlock removes it, and wait only blocks until release without
 * claiming. Every access to the set synchronizes on the set itself.
 */
package ru.zallanix.fmp.model.fmp

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import ru.zallanix.fmp.model.Util

internal class FMPSync {

    companion object {
        private const val CHECK_DELAY = 100L
    }

    private val locks = mutableSetOf<String>()

    fun lock(action: String) {
        Util.log(this, "lock(action = $action)")
        wait(action)
        // Marks it held only if no other thread took it since the wait; else waits again.
        while (!synchronized(locks) { locks.add(action) }) wait(action)
    }

    fun unlock(action: String) {
        Util.log(this, "unlock(action = $action)")
        synchronized(locks) { locks.remove(action) }
    }

    fun wait(action: String) {
        Util.log(this, "wait(action = $action)")
        // runBlocking makes each poll block the calling thread, even inside a coroutine.
        while (isLocked(action)) { runBlocking { delay(CHECK_DELAY) } }
    }

    private fun isLocked(action: String) = synchronized(locks) {
        locks.contains(action)
    }
}
