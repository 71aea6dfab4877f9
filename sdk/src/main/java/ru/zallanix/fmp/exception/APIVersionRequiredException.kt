/*
 * Initialization error for a server API version that is missing or not supported; its help text
 * points to FMP.Builder.api() and the FMP.API enum.
 */
package ru.zallanix.fmp.exception

class APIVersionRequiredException : InitializationException(
    message = "Версия API сервера не указана или не поддерживается.",
    help = """
        Укажите версию API сервера при инициализации в FMP.Builder.api().
        Поддерживаемые версии доступны через enum FMP.API.""".trimIndent(),
    cause = null
)
