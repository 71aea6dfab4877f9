/*
 * Initialization error for a failed runtime security check that keeps its cause.
 */
package ru.zallanix.fmp.exception

class SecurityRequirementsException(cause: Throwable?) : InitializationException(
    cause = cause,
    message = "Ошибка проверки безопасности среды выполнения.",
    help = "Требования можно отключить методом FMP.Builder.strictSecurityRequirements"
)
