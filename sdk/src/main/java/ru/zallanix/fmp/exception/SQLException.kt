/*
 * Database error for a failed SQL statement. The help text embeds the query and notes that SQLite
 * is the engine, so not every SQL construct works.
 */
package ru.zallanix.fmp.exception

class SQLException(cause: Throwable?, query: String) : DatabaseException(
    cause = cause,
    message = "Ошибка выполнения SQL запроса.",
    help = "Проверьте правильность запроса: ${query}\n" +
            "Просьба также учесть, что в качестве реализации СУБД используется SQLite.\n" +
            "Не все SQL методы универсальны и поддерживаются в SQLite. Просьба обратиться" +
            " к документации самого SQLite.\n" +
            "https://www.sqlite.org/docs.html"
)
