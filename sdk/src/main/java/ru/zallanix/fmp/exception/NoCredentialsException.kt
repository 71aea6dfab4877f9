package ru.zallanix.fmp.exception

/**
 * Thrown when no password is given and token authentication did not succeed.
 */
class NoCredentialsException : AuthException(
    message = "Пароль не указан и аутентификация по токену не удалась.",
    help = "Укажите пароль пользователя для аутентификации по учётным данным в случае неуспешного использования токена."
)
