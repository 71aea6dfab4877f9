/*
 * Two fixed user event values, each usable where an Event is expected.
 */
package ru.zallanix.fmp.model.event

enum class UserEvent : Event {
    AUTH, REVOKE
}
