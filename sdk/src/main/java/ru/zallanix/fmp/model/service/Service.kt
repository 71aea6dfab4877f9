/*
 * Contract for a unit that can be started and stopped, reports whether it runs, and lists the
 * events tied to its starting and stopping.
 */
package ru.zallanix.fmp.model.service

import ru.zallanix.fmp.model.event.Event

interface Service {
    fun start()
    fun stop()
    val isRunning: Boolean
    val startedBy: List<Event>
    val stoppedBy: List<Event>
}
