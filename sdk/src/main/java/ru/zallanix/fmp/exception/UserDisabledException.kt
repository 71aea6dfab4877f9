/*
 * Authentication error reporting that the user is blocked.
 */
package ru.zallanix.fmp.exception

class UserDisabledException : AuthException(
    message = "Пользователь заблокирован.",
    help = "Проверьте статус пользователя в Вашей системе аутентификации."
)
