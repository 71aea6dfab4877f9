/*
 * Carries one mutable flag, strict, which is false unless it is set.
 */
package ru.zallanix.fmp.model.data

data class Security(
    var strict: Boolean = false
)
