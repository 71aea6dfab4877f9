package ru.zallanix.fmp.exception

/**
 * Thrown when FMP.Builder.username() was not set.
 */
class UsernameRequiredException : InitializationException(
    message = "Имя пользователя обязательно и не указано.",
    help = "Укажите имя пользователя при инициализации в FMP.Builder.username().\n" +
            "Если нужен служебный (несуществующий) пользователь, можете использовать пробелы."
)
