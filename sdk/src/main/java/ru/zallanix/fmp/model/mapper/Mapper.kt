/*
 * Declares a two-way conversion: map turns F into T, and unmap turns T back into F.
 */
package ru.zallanix.fmp.model.mapper

interface Mapper<F, T> {
    fun map(input: F): T
    fun unmap(input: T): F
}
