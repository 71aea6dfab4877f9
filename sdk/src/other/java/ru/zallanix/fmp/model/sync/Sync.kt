package ru.zallanix.fmp.model.sync

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import ru.zallanix.fmp.model.Util

class Sync {

    companion object {

        private const val CHECK_DELAY = 100L
    }

    private val locks = mutableSetOf<String>()

    fun lock(action: String) {
        Util.log(this, "lock(action = $action)")

        // Blocks the calling thread until no one holds this action.
        wait(action)

        // Marks it held only if no other thread took it since the wait; else waits again.
        while (!synchronized(locks) { locks.add(action) }) wait(action)
    }

    fun unlock(action: String) {
        Util.log(this, "unlock(action = $action)")

        synchronized(locks) {
            // Removing an action that is not held has no effect.
            locks -= action
        }
    }

    fun wait(action: String) {
        Util.log(this, "wait(action = $action)")

        // Polls until the action is released
        while (isLocked(action)) {
            // Rechecks every 100 ms and blocks the thread while waiting.
            runBlocking {
                delay(CHECK_DELAY)
            }
        }
    }

    private fun isLocked(action: String) =
        synchronized(locks) {
            action in locks
        }
}
