package ru.zallanix.fmp.model

/**
 * The result of the action with the data or data
 *
 * @property raw result in text
 * @property error if an exception has occurred, there will be text
 * @property status result of transaction
 * @property result action result
 */
data class FMPResult<T> internal constructor(
    val raw: String,
    val error: String,
    val status: Boolean,
    val result: T
)
