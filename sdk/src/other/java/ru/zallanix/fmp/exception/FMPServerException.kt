package ru.zallanix.fmp.exception

/**
 * Исключение, возвращаемое сервером.
 * @param[message] Описание ошибки.
 * @param[code] Код ошибки.
 * @param[raw] Ответ сервера в произвольной строке.
 */
class FMPServerException(
    override val message: String,
    val code: Int,
    val raw: String,
) : FMPException(message = message, cause = null) {
    /**
     * Left empty, so server errors carry no help text; the server's description and its raw reply
     * stay in message and raw.
     */
    override val help: String = ""
}
