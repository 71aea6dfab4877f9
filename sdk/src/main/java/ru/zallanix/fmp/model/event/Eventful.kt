package ru.zallanix.fmp.model.event

/**
 * An [Eventful] object can listen to any [Event] by [tag].
 */
interface Eventful<T : Event> {

    /**
     * - tag: Unique [String] object to assign an [Eventful] object to listen to an [Event].
     * - onEvent: Callback to invoke when [Event] has been raised.
     */
    fun subscribe(tag: String, onEvent: (T) -> Unit)

    /**
     * Unsubscribe [Eventful] object from listining [Event].
     */
    fun unsubscribe(tag: String)
}
