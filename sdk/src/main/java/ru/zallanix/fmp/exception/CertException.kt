package ru.zallanix.fmp.exception

/**
 * A network error caused by the server certificate check.
 */
class CertException(cause: Throwable?) : NetworkIOException(cause) {
    /**
     * Subclasses NetworkIOException, so handlers for network errors also catch certificate
     * failures.
     */
    override val message: String = "Ошибка проверки сертификата сервера FMP."
    override val help: String = "Обратитесь к администратору сервера по вопросу SSL Pinning."
}
