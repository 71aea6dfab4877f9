package ru.zallanix.fmp.model.ext

import ru.zallanix.fmp.model.Util
import ru.zallanix.fmp.model.database.Database

/**
 * Выполняет [block], подавляя исключение: при ошибке возвращает null.
 */
fun <T> safe(block: () -> T): T? = try {
    // Only Exception is caught; Errors still propagate.
    block()
} catch (e: Exception) {
    // The block itself serves as the log tag.
    Util.log(block, "safe()", e)
    null
}

/**
 * Suspend-вариант [safe].
 */
suspend fun <T> safeSus(block: suspend () -> T): T? = try {
    // CancellationException is an Exception too, so a cancelled block also returns null here.
    block()
} catch (e: Exception) {
    Util.log(block, "safeSus()", e)
    null
}

/**
 * Открывает базу данных, не выбрасывая исключение; false при ошибке.
 */
fun Database.safeOpen(): Boolean = safe { open() } ?: false

/**
 * Закрывает базу данных, не выбрасывая исключение; false при ошибке.
 */
fun Database.safeClose(): Boolean = safe { close() } ?: false
