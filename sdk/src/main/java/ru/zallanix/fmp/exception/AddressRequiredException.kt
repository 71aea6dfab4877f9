package ru.zallanix.fmp.exception

/**
 * Thrown when FMP.Builder.address() was not set.
 */
class AddressRequiredException : InitializationException(
    message = "Адрес сервера обязателен и не указан.",
    help = "Укажите адрес сервера при инициализации в FMP.Builder.address().\n" +
            "Для корректной работы указывайте адрес сервера полностью - с http:// или https://.\n" +
            "Если нужна работа без сервера, можете использовать пробелы."
)
