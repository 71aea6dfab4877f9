package ru.zallanix.fmp.exception

/**
 * Суперкласс исключений FMP
 *
 * Содержит [message] и [help] - обязательны к заполнению и помогут пользователю понять и/или устранить произошедшее
 */
sealed class FMPException(
    override val message: String,
    override val cause: Throwable?
) : Exception(message, cause) {
    /**
     * Every subclass must supply help text, and toString prints it.
     */
    abstract val help: String

    /** Расширенный формат вывода исключения */
    override fun toString(): String = buildString {
        append("${this@FMPException::class.simpleName}: $message")
        appendLine()
        append(help)
        appendLine()
        // Without a cause, it prints this exception's own stack trace. Otherwise it prints the
        // cause and the cause's trace.
        if (cause == null) append(
            stackTrace.joinToString(
                separator = "\n"
            )
        )
        else cause?.let { append("Причина: $it").appendLine().append(it.stackTrace.joinToString("\n")) }
    }
}
