package ru.zallanix.fmp.exception

// An unexpected error; the help text asks to contact support and attach the log.
class UnknownException internal constructor(
    override val cause: Throwable? = null,
    override val message: String = "Неизвестная ошибка."
) : FMPException(message, cause) {
    /**
     * Both arguments default, so UnknownException() yields a generic message with no cause; the
     * help asks for the full log.
     */
    override val help: String = """
      Просьба связаться с технической поддержкой: портал https://support.vendor.example/ (для зарегистрированных пользователей) или почта mailto:support@vendor.example.
      Не забудьте приложить к письму весь лог ниже.
    """.trimIndent()
}
