/*
 * Open network I/O error wrapping its cause. Its help suggests checking connection stability and
 * raising retryCount and retryInterval.
 */
package ru.zallanix.fmp.exception

open class NetworkIOException(cause: Throwable?) : IOException(
    cause = cause,
    message = "Ошибка сетевого ввода-вывода.",
    help = """
            Убедитесь, что подключение к серверу достаточно стабильно и никакой прокси-сервер не ограничивает сообщение.
            В случае нестабильного подключения можете попробовать увеличить параметры retryCount и retryInterval.
        """.trimIndent()
)
