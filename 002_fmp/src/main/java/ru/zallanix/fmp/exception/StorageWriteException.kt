package ru.zallanix.fmp.exception

/**
 * The path is put into both message and help; cause is kept as passed.
 */
class StorageWriteException internal constructor(
    cause: Throwable?,
    path: String
) : InitializationException(
    message = "Не удалось получить доступ на запись в указанном в FMP.Builder.storage() пути: $path .",
    help = """
      Проверьте, что приложение имеет права на запись по указанному пути: $path. Или укажите другой путь.
      Рекомендуется указать: context.filesDir.absolutePath .
    """.trimIndent(),
    cause = cause
)
