/*
 * Four log calls by level, each taking only a message.
 */
package ru.zallanix.fmp.model.log

/** Журнал платформы. */
interface Logger {
    fun debug(message: String)
    fun info(message: String)
    fun warning(message: String)
    fun error(message: String)
}
