/*
 * Initialization error for an FMP.Builder.storage() path that cannot be written to. The path
 * appears in both message and help.
 */
package ru.zallanix.fmp.exception

class StorageWriteException(cause: Throwable?, path: String) : InitializationException(
    cause = cause,
    message = "Не удалось получить доступ на запись в указанном в FMP.Builder.storage() пути: ${path} .",
    help = "Проверьте, что приложение имеет права на запись по указанному пути: $path" +
            ". Или укажите другой путь.\n" +
            "Рекомендуется указать: context.filesDir.absolutePath ."
)
