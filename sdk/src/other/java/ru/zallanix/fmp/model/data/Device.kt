/*
 * Wraps one mutable id; equals and hashCode depend only on it.
 */
package ru.zallanix.fmp.model.data

data class Device(
    var id: String
)
