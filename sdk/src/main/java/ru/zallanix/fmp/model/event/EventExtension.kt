package ru.zallanix.fmp.model.event

/**
 * Raises [event] for every listener; a copy is iterated, so a listener may (un)subscribe.
 */
fun <T : Event> Map<String, (T) -> Unit>.notifyEvent(event: T) {
    values.toList().forEach { it(event) }
}

/**
 * Without a distinct JVM name this would clash with the extension above, which compiles to the
 * same static signature.
 */
@JvmName("notifyListeners")
fun <T : Event> notifyEvent(listeners: Map<String, (T) -> Unit>, event: T) = listeners.notifyEvent(event)
