package ru.zallanix.fmp.exception

//The user is not authenticated.
class UnauthorizedException internal constructor(): AuthException(
    message = "Пользователь не аутентифицирован.",
    help = "Проверьте правильность введённого пароля, а также конфигурацию FMP: адрес сервера, среду и проект.",
    cause = null
)
