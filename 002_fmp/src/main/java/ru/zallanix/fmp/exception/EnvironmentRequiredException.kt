package ru.zallanix.fmp.exception

/**
 * Raised when no environment name was passed to FMP.Builder.environment().
 */
class EnvironmentRequiredException : InitializationException(
    message = "Название среды обязательно и не указано.",
    help = """
        Укажите название среды на сервере при инициализации в FMP.Builder.environment().
        Доп. информация по адресу https://docs.vendor.example/ru/mergedProjects/MobilePlatform/admin/projects/environments_and_projects.htm .""".trimIndent(),
    cause = null
)
