/*
 * Initialization error for a missing working-directory path, whose help text points to
 * FMP.Builder.storage() and recommends context.filesDir.absolutePath.
 */
package ru.zallanix.fmp.exception

/**
 * No cause is ever attached, and the constructor is internal to the module.
 */
class StoragePathRequiredException internal constructor(): InitializationException(
    message = "Путь к рабочей директории обязателен и не указан.",
    help = """
        Укажите полный путь на локальном устройстве для хранения данных фреймворка при инициализации в FMP.Builder.storage().
        По данному пути будут храниться все данные фреймворка и пользователей.
        Рекомендуется указать: context.filesDir.absolutePath .
        """.trimIndent(),
    cause = null
)
