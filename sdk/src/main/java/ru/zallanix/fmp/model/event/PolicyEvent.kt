/*
 * Declares the single-value event enum READY, usable as an Event.
 */
package ru.zallanix.fmp.model.event

enum class PolicyEvent : Event {
    READY
}
