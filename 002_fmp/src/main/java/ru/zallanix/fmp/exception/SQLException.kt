package ru.zallanix.fmp.exception

//An exception caused by a bad SQL query in data communication to storage.
class SQLException internal constructor(
    cause: Throwable?,
    query: String
) : DatabaseException(
    message = "Ошибка выполнения SQL запроса.",
    cause = cause,
    help = """
    Проверьте правильность запроса: $query
    Просьба также учесть, что в качестве реализации СУБД используется SQLite.
    Не все SQL методы универсальны и поддерживаются в SQLite. Просьба обратиться к документации самого SQLite.
    https://www.sqlite.org/docs.html
  """.trimIndent()
)
