/*
 * Wraps an unexpected failure as an FMPException, with a generic default message and no cause
 * unless one is given.
 */
package ru.zallanix.fmp.exception

/**
 * Исключение, возникающее при непредвиденных обстоятельствах.
 */
class FMPUnknownException(
    override val cause: Throwable? = null,
    override val message: String = "Неизвестная ошибка."
) : FMPException(
    message = message,
    cause = cause
) {

    /**
     * trimIndent drops the blank first and last lines and the shared indentation, so this support
     * text prints flush-left.
     */
    override val help: String =
        """
        Просьба связаться с технической поддержкой: портал https://helpdesk.example/ (для зарегестрированных пользователей) или почта mailto:help@helpdesk.example.
        Не забудьте приложить к письму весь лог ниже.
        """.trimIndent()
}
