package ru.zallanix.fmp.exception

/**
 * Исключения в ходе работы с файловой системой
 */
class FileIOException(cause: Throwable?) : IOException(
    cause,
    message = "Ошибка файлового ввода-вывода.",
    help = "Убедитесь, что имеются права на запись по указанному пути и на файловой системе достаточно свободного места для работы."
)
