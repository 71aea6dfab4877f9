package ru.zallanix.fmp.exception

/**
 * Исключение, возникающее при неправильной работе с программным интерфейсом приложения.
 * @param[message] Сообщение об ошибке.
 */
abstract class FMPClientException(
    override val message: String,
    override val cause: Throwable?,
) : FMPException(message, cause)
